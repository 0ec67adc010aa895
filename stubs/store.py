#!/usr/bin/env python3
# Stand-in for the store server, used on machines without one; not the real store.
# python3 store.py --port 18081 --token TOKEN --manifest FILE   (FILE is re-read on every call)
import argparse, hashlib, json, os, time
from stubhttp import serve

ap = argparse.ArgumentParser()
ap.add_argument('--port', type=int, default=18081)
ap.add_argument('--token', required=True)
ap.add_argument('--manifest', required=True)
ARGS = ap.parse_args()
KEYS = ('app', 'version', 'build', 'instances', 'portRange', 'probeUrl', 'memMax', 'xms', 'profile', 'appName')
hosts = {}      # hostCode -> {machineId, hostName, mode}
received = []   # records of agent calls, in arrival order


def manifest():
    """The manifest with each app's 'jar' made an absolute path."""
    with open(ARGS.manifest, encoding='utf-8') as f:
        m = json.load(f)
    base = os.path.dirname(os.path.abspath(ARGS.manifest))
    for a in m.get('apps', []):
        a['jar'] = os.path.join(base, a['jar'])
    return m


def app_entry(a):
    out = {k: a.get(k) for k in KEYS}
    out['artifactUrl'] = f"/artifacts/{a['app']}/{os.path.basename(a['jar'])}"
    if a.get('sha256'):
        out['sha256'] = a['sha256']
    else:
        with open(a['jar'], 'rb') as f:
            out['sha256'] = hashlib.sha256(f.read()).hexdigest()
    return out


def record(kind, body):
    received.append({'ts': time.strftime('%Y-%m-%dT%H:%M:%S'), 'type': kind, **body})


def route(method, path, query, body, client, authed):
    if (path.startswith('/api/agent/') or path.startswith('/artifacts/')) and not authed:
        return 401, {'message': '产品令牌无效'}
    if method == 'POST' and path == '/api/agent/register':
        mid = body.get('machineId')
        code = next((h for h, v in hosts.items() if v['machineId'] == mid), None)
        if code is None:
            code = f'host-{len(hosts) + 1:03d}'
            hosts[code] = {'machineId': mid, 'hostName': body.get('hostName'), 'mode': 'auto'}
        hosts[code]['hostName'] = body.get('hostName')
        record('register', body)
        return 200, {'hostCode': code, 'product': manifest().get('product'), 'mode': hosts[code]['mode']}
    if method == 'POST' and path == '/api/agent/deploy':
        host = hosts.setdefault(body.get('hostCode'), {'machineId': body.get('machineId'), 'mode': 'auto'})
        host['hostName'] = body.get('hostName') or host.get('hostName')
        record('deploy', body)
        m = manifest()
        return 200, {'product': m.get('product'), 'mode': host['mode'], 'apps': [app_entry(a) for a in m.get('apps', [])]}
    if method == 'POST' and path in ('/api/agent/event', '/api/agent/mode', '/api/agent/heartbeat'):
        kind = path.rsplit('/', 1)[1]
        if kind == 'mode' and body.get('hostCode') in hosts:
            hosts[body['hostCode']]['mode'] = body.get('mode')
        record(kind, body)
        return 200, {'success': True}
    if method == 'GET' and path.startswith('/artifacts/'):
        app, _, name = path[len('/artifacts/'):].partition('/')
        for a in manifest().get('apps', []):
            if a.get('app') == app and os.path.basename(a['jar']) == name and os.path.isfile(a['jar']):
                with open(a['jar'], 'rb') as f:
                    return 200, f.read()
    if method == 'GET' and path == '/admin/received':
        return 200, received
    if method == 'GET' and path == '/admin/hosts':
        return 200, hosts
    if method == 'POST' and path == '/admin/mode':
        if query.get('host') not in hosts:
            return 404, {'message': '未知主机'}
        hosts[query['host']]['mode'] = query.get('mode', 'auto')
        return 200, {'success': True}
    return 404, {'message': 'not found'}


serve('store', ARGS.port, route, lambda headers: headers.get('Authorization') == 'Bearer ' + ARGS.token)
