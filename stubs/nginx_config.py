#!/usr/bin/env python3
# Stand-in for the network's nginx-config service, used on machines without one; not the real service.
# python3 nginx_config.py --port 18083 --token TOKEN   (/api/* needs "Authorization: Bearer TOKEN")
import argparse, time
from stubhttp import serve

ap = argparse.ArgumentParser()
ap.add_argument('--port', type=int, default=18083)
ap.add_argument('--token', required=True)
ARGS = ap.parse_args()
upstreams = {}  # (hostCode, app) -> {hostCode, app, address, ports, kind, ts}


def render():
    """The nginx upstream blocks: one per app over all hosts."""
    out = []
    for app in sorted({e['app'] for e in upstreams.values()}):
        lines = [f'    server {e["address"]}:{p};  # {e["hostCode"]}'
                 for _, e in sorted((k, e) for k, e in upstreams.items() if e['app'] == app)
                 for p in sorted(e['ports'])]
        out.append(f'upstream {app} {{\n' + '\n'.join(lines or ['    # 无可用实例']) + '\n}\n')
    return '\n'.join(out)


def route(method, path, query, body, client, authed):
    if path.startswith('/api/') and not authed:
        return 401, {'success': False, 'message': '令牌无效'}
    if method == 'POST' and path in ('/api/upstream/apply', '/api/upstream/heartbeat'):
        app, host = str(body.get('app') or ''), str(body.get('hostCode') or '')
        if not app or not host:
            return 400, {'success': False, 'message': '缺少 app 或 hostCode'}
        address = (body.get('address') or '').strip() or client
        if address.count(':') == 1:
            address = address.split(':')[0]
        ports = [int(p) for p in body.get('ports') or []]
        kind = path.rsplit('/', 1)[1]
        upstreams[(host, app)] = {'hostCode': host, 'app': app, 'address': address, 'ports': ports,
                                  'kind': kind, 'ts': time.strftime('%Y-%m-%dT%H:%M:%S')}
        print(f'  {kind}: {host} {app} {address} {ports}', flush=True)
        return 200, {'success': True}
    if method == 'GET' and path == '/upstreams':
        return 200, render()
    if method == 'GET' and path == '/admin/state':
        return 200, [e for _, e in sorted(upstreams.items())]
    return 404, {'success': False, 'message': 'not found'}


serve('nginx-config', ARGS.port, route, lambda headers: headers.get('Authorization') == 'Bearer ' + ARGS.token)
