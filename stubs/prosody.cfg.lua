-- 即时通讯服务器的替身（stand-in for the app's IM server）：Prosody 配置模板，
-- standins.sh 启动时把 @DIR@（数据目录）和 @STUBS@（本目录）替换后写到 @DIR@/prosody.cfg.lua
run_as_root = true
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
certificates = "@DIR@"
log = { info = "@DIR@/prosody.log" }
plugin_paths = { "@STUBS@" }
admins = { }
modules_enabled = { "posix", "roster", "saslauth", "disco", "ping", "presence", "private", "vcard", "version", "time" }
modules_disabled = { "s2s", "s2s_auth_certs" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
storage = "internal"

VirtualHost "localhost"

Component "conference.localhost" "muc"

Component "search.localhost" "user_search"

Component "proxy.localhost" "proxy65"
	proxy65_address = "127.0.0.1"
