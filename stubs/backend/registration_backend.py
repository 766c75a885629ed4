#!/usr/bin/env python3
"""Stand-in for the gateway registration backend (POST api/auth/register).

Answers every registration, whatever its token, with a new identifier and a freshly made
self-signed certificate (PEM) and its private key (PKCS#8 PEM), made with the openssl command.
Usage: registration_backend.py [port]   (listens on 127.0.0.1, default port 8080)
"""
import json
import os
import subprocess
import sys
import tempfile
import uuid
from http.server import BaseHTTPRequestHandler, HTTPServer


def make_certificate(identifier):
    with tempfile.TemporaryDirectory() as folder:
        key, cert = os.path.join(folder, 'key.pem'), os.path.join(folder, 'cert.pem')
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '365',
                        '-subj', '/CN=' + identifier, '-keyout', key, '-out', cert],
                       check=True, capture_output=True)
        with open(cert) as c, open(key) as k:
            return c.read(), k.read()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if self.path.rstrip('/') != '/api/auth/register':
            self.send_error(404)
            return
        request = json.loads(body or b'{}')
        identifier = uuid.uuid4().hex
        pem, key = make_certificate(identifier)
        print('registered device %s as %s (agent %s)'
              % (request.get('device'), identifier, self.headers.get('User-Agent')), flush=True)
        answer = json.dumps({'identifier': identifier, 'pem': pem, 'private': key}).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


if __name__ == '__main__':
    HTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
