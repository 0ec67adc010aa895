#!/usr/bin/env python3
# Stand-in for the knowall log/command server, used on machines without one; not the real knowall.
# python3 knowall.py --port 18082 --token TOKEN   (agent calls need header "token: TOKEN")
import argparse, time
from stubhttp import serve

ap = argparse.ArgumentParser()
ap.add_argument('--port', type=int, default=18082)
ap.add_argument('--token', required=True)
ARGS = ap.parse_args()
FIELDS = ('exec_app_', 'exec_type_', 'exec_status_')
logs, commands, next_id = [], [], [1]


def num(v):
    """'0' -> 0 so that query strings and JSON numbers compare equal."""
    return int(v) if isinstance(v, str) and v.strip().lstrip('-').isdigit() else v


def route(method, path, query, body, client, authed):
    if path.startswith('/api/') and not authed:
        return 401, {'result': False, 'message': 'token 无效'}
    if method == 'POST' and path == '/api/v1/logs/ingest':
        rec = {'ts': time.strftime('%Y-%m-%dT%H:%M:%S'), **body}
        logs.append(rec)
        return 200, {'result': True}
    if method == 'POST' and path == '/api/command/pendingDetails':
        items = [c for c in commands if all(str(num(c[k])) == str(num(body.get(k))) for k in FIELDS)]
        return 200, {'result': True, 'items': items}
    if method == 'GET' and path == '/admin/logs':
        return 200, logs
    if method == 'GET' and path == '/admin/commands':
        return 200, commands
    if method == 'POST' and path == '/admin/commands':
        if not query.get('app'):
            return 400, {'result': False, 'message': '缺少 app'}
        cmd = {'id': next_id[0], 'exec_app_': query['app'], 'exec_type_': num(query.get('type', 0)),
               'exec_status_': num(query.get('status', 0)), 'text': query.get('text', '')}
        next_id[0] += 1
        commands.append(cmd)
        return 200, cmd
    if method == 'POST' and path == '/admin/commands/clear':
        keep = [c for c in commands if query.get('app') not in (None, c['exec_app_'])]
        removed = len(commands) - len(keep)
        commands[:] = keep
        return 200, {'result': True, 'removed': removed}
    return 404, {'result': False, 'message': 'not found'}


serve('knowall', ARGS.port, route, lambda headers: headers.get('token') == ARGS.token)
