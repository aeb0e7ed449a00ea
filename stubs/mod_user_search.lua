-- 好友搜索服务的替身（stand-in for the IM server's user search, jabber:iq:search）：
-- 表单字段 search（文本）和 Username（布尔）；结果列 jid、name，账号名包含搜索文本即匹配
local st = require "util.stanza";
local usermanager = require "core.usermanager";
local user_host = module:get_option_string("search_user_host", "localhost");

module:depends("disco");
module:add_identity("directory", "user", "用户搜索");
module:add_feature("jabber:iq:search");

module:hook("iq-get/host/jabber:iq:search:query", function (event)
	local reply = st.reply(event.stanza):query("jabber:iq:search")
		:tag("instructions"):text("输入要搜索的账号"):up()
		:tag("x", { xmlns = "jabber:x:data", type = "form" })
			:tag("title"):text("用户搜索"):up()
			:tag("field", { type = "hidden", var = "FORM_TYPE" }):tag("value"):text("jabber:iq:search"):up():up()
			:tag("field", { type = "text-single", var = "search", label = "搜索" }):up()
			:tag("field", { type = "boolean", var = "Username", label = "用户名" }):tag("value"):text("1"):up():up();
	event.origin.send(reply);
	return true;
end);

module:hook("iq-set/host/jabber:iq:search:query", function (event)
	local form = event.stanza.tags[1]:get_child("x", "jabber:x:data");
	local text = "";
	for field in (form and form:childtags("field") or function () end) do
		if field.attr.var == "search" then text = field:get_child_text("value") or ""; end
	end
	local names = {};
	for name in usermanager.users(user_host) do
		if name:find(text, 1, true) then names[#names + 1] = name; end
	end
	table.sort(names);
	local x = st.stanza("x", { xmlns = "jabber:x:data", type = "result" })
		:tag("field", { type = "hidden", var = "FORM_TYPE" }):tag("value"):text("jabber:iq:search"):up():up()
		:tag("reported")
			:tag("field", { var = "jid", label = "JID", type = "jid-single" }):up()
			:tag("field", { var = "name", label = "Name", type = "text-single" }):up()
		:up();
	for _, name in ipairs(names) do
		x:tag("item")
			:tag("field", { var = "jid" }):tag("value"):text(name .. "@" .. user_host):up():up()
			:tag("field", { var = "name" }):tag("value"):text(name):up():up()
		:up();
	end
	event.origin.send(st.reply(event.stanza):query("jabber:iq:search"):add_child(x));
	return true;
end);
