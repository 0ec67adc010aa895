#!/usr/bin/env bash
# 本机试用启动脚本（stand-in 环境，不用于生产）：
# 起 store / knowall / nginx-config 三个替身服务，systemctl / journalctl 换成 stubs/bin 下的替身，
# 准备工作目录、登录口令文件与演示 jar，然后在前台启动 agent（127.0.0.1:8080）。
# 用法：bash stubs/start.sh [更多 --webapp-update.xxx=… 参数]；RUN_DIR、PASSWORD 可用环境变量覆盖，
# LOCAL_APP= （置空）不带本地应用启动（本地应用模式使用本机主机码，不向 store 注册）。
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
RUN="${RUN_DIR:-$ROOT/.run}"
mkdir -p "$RUN/work" "$RUN/units" "$RUN/store"
[ -f "$ROOT/target/webapp-update.jar" ] || (cd "$ROOT" && mvn -B -q package -DskipTests)
[ -f "$RUN/store/demo-1.1.jar" ] || bash "$ROOT/stubs/demo-app/build.sh" "$RUN/store" 1.0 1.1 >/dev/null
[ -f "$RUN/store/manifest.json" ] || cat > "$RUN/store/manifest.json" <<'JSON'
{"product": "demo-product", "apps": [{"app": "demo", "version": "1.0", "build": 1, "jar": "demo-1.0.jar",
  "instances": 2, "portRange": "8101-8109", "probeUrl": "/health", "memMax": "128m", "xms": "32m",
  "profile": "", "appName": "demo"}]}
JSON
printf '%s\n' "${PASSWORD:-secret}" > "$RUN/password"
# 本地应用（默认 localdemo）：初始版本为手工放好的 jar
LOCAL_APP="${LOCAL_APP-localdemo}"
LOCAL="$RUN/work/apps/$LOCAL_APP"
if [ -n "$LOCAL_APP" ] && [ ! -e "$LOCAL/current" ]; then
  mkdir -p "$LOCAL/versions/initial"
  cp "$RUN/store/demo-1.0.jar" "$LOCAL/versions/initial/app.jar"
  printf 'version=1.0\nbuild=0\n' > "$LOCAL/versions/initial/version.properties"
  ln -s versions/initial "$LOCAL/current"
fi
# agent 设置：指向本机替身（命令行参数优先于此文件）
cat > "$RUN/webapp-update.properties" <<PROPS
webapp-update.work-dir=$RUN/work
webapp-update.ui-password-file=$RUN/password
webapp-update.store-url=http://127.0.0.1:18081
webapp-update.product-token=demo-product-token
webapp-update.knowall-url=http://127.0.0.1:18082
webapp-update.knowall-token=demo-knowall-token
webapp-update.nginx-config-url=http://127.0.0.1:18083
webapp-update.nginx-config-token=demo-nginx-token
webapp-update.upstream-address=127.0.0.1
webapp-update.systemctl-bin=$ROOT/stubs/bin/systemctl
webapp-update.systemd-dir=$RUN/units
webapp-update.java-bin=$(command -v java)
webapp-update.app-run-user=$(id -un)
PROPS
[ -z "$LOCAL_APP" ] || cat >> "$RUN/webapp-update.properties" <<PROPS
webapp-update.local-apps[0].code=$LOCAL_APP
webapp-update.local-apps[0].port-range=8201-8209
webapp-update.local-apps[0].instances=1
webapp-update.local-apps[0].mem-max=128m
webapp-update.local-apps[0].xms=32m
webapp-update.local-apps[0].probe-url=/health
PROPS
python3 "$ROOT/stubs/store.py" --port 18081 --token demo-product-token --manifest "$RUN/store/manifest.json" >> "$RUN/store.log" 2>&1 &
python3 "$ROOT/stubs/knowall.py" --port 18082 --token demo-knowall-token >> "$RUN/knowall.log" 2>&1 &
python3 "$ROOT/stubs/nginx_config.py" --port 18083 --token demo-nginx-token >> "$RUN/nginx-config.log" 2>&1 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
export PATH="$ROOT/stubs/bin:$PATH" SYSTEMD_UNIT_PATH="$RUN/units" HOSTNAME
java -jar "$ROOT/target/webapp-update.jar" --spring.config.additional-location="file:$RUN/webapp-update.properties" "$@"
