#!/usr/bin/env bash
# 起動：データ取得先のスタンドイン（stubs/server を配る静的ファイルサーバー）を立て、
# Robolectric の上で Avg を起動し、ゲームループを数秒回して画面を screen.png に書く。
# 例: bash start.sh -Dlaunch.seconds=10 -Dlaunch.out=/tmp/title.png
set -e
cd "$(dirname "$0")"
port=${PORT:-8000}
python3 -m http.server "$port" --bind 127.0.0.1 --directory stubs/server >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -q test -Dtest=AvgLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dserver.url="http://localhost:$port/" "$@"
