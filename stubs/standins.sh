#!/bin/bash
# 替身的启停（stand-ins for the IM server and the app server）：bash stubs/standins.sh start|stop
# start：清空 Prosody 数据、写配置、注册账号（密码即账号名）、启动 Prosody（5222）；
# 把 stubs/www 复制到 target/www，启动 appserver.py（9099）；stop：按保存的进程号结束两者
STUBS=$(cd "$(dirname "$0")" && pwd)
REPO=$(dirname "$STUBS")
DIR=$REPO/target/standins
WWW=$REPO/target/www
ACCOUNTS="alice bob carol dave erin frank 13800000001 13800000002"

stop() {
	for f in "$DIR/prosody.pid" "$DIR/appserver.pid"; do
		if [ -f "$f" ]; then
			pid=$(cat "$f")
			kill "$pid" 2>/dev/null
			for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
			rm -f "$f"
		fi
	done
}

wait_port() {
	for i in $(seq 100); do
		(exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null && return 0
		sleep 0.1
	done
	echo "port $1 not open" >&2; return 1
}

start() {
	stop
	rm -rf "$DIR/data" "$DIR/prosody.log" "$WWW"
	mkdir -p "$DIR/data"
	sed -e "s|@DIR@|$DIR|g" -e "s|@STUBS@|$STUBS|g" "$STUBS/prosody.cfg.lua" > "$DIR/prosody.cfg.lua"
	for a in $ACCOUNTS; do
		prosodyctl --config "$DIR/prosody.cfg.lua" register "$a" localhost "$a" || exit 1
	done
	prosody --config "$DIR/prosody.cfg.lua" -D || exit 1
	cp -r "$STUBS/www" "$WWW"
	setsid nohup python3 "$STUBS/appserver.py" 9099 "$WWW" > "$DIR/appserver.log" 2>&1 &
	echo $! > "$DIR/appserver.pid"
	wait_port 5222 && wait_port 9099
}

case "$1" in
	start) start ;;
	stop) stop ;;
	*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
