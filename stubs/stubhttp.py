# Shared HTTP plumbing of the stand-in servers in stubs/ (store, knowall, nginx-config); not part of the agent.
import json, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def serve(name, port, route, authed):
    """Serves route(method, path, query, body, client_ip, authed) -> (status, out) on 127.0.0.1:port.
    out is bytes (a jar), str (text/plain) or JSON data; authed(headers) tells whether the token is right."""
    lock = threading.Lock()

    class Handler(BaseHTTPRequestHandler):
        def handle_call(self, method):
            url = urlsplit(self.path)
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
            print(f"{time.strftime('%H:%M:%S')} {method} {self.path} {raw.decode('utf-8', 'replace')}", flush=True)
            try:
                body = json.loads(raw) if raw.strip() else {}
                if not isinstance(body, dict):
                    raise ValueError('body is not a JSON object')
                with lock:
                    code, out = route(method, url.path, query, body, self.client_address[0], authed(self.headers))
            except (OSError, ValueError, KeyError, TypeError) as e:
                code, out = 400, {'message': f'错误: {e}'}
            if isinstance(out, bytes):
                ctype, data = 'application/java-archive', out
            elif isinstance(out, str):
                ctype, data = 'text/plain; charset=utf-8', out.encode()
            else:
                ctype, data = 'application/json; charset=utf-8', json.dumps(out, ensure_ascii=False).encode()
            self.send_response(code)
            self.send_header('Content-Type', ctype)
            self.send_header('Content-Length', str(len(data)))
            self.send_header('Connection', 'close')
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            self.handle_call('GET')

        def do_POST(self):
            self.handle_call('POST')

        def log_message(self, *args):
            pass

    print(f'{name} stand-in on http://127.0.0.1:{port}', flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
