# 应用服务器的替身（stand-in for the app server）：python3 appserver.py PORT ROOT
# GET 按路径返回 ROOT 下的文件；POST /IMFileServer/UploadServlet（multipart）把文件存到 ROOT/upload/ 并答 {"path": ...}
import json, os, re, sys, uuid
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.abspath(sys.argv[2])

class Handler(SimpleHTTPRequestHandler):
	def __init__(self, *args, **kw):
		super().__init__(*args, directory=ROOT, **kw)

	def list_directory(self, path):
		self.send_error(404)

	def do_POST(self):
		if self.path.split("?")[0] != "/IMFileServer/UploadServlet":
			return self.send_error(404)
		body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
		boundary = re.search(r'boundary="?([^";]+)', self.headers.get("Content-Type", ""))
		os.makedirs(os.path.join(ROOT, "upload"), exist_ok=True)
		path = None
		for part in body.split(b"--" + boundary.group(1).encode())[1:-1] if boundary else []:
			head, _, data = part[2:-2].partition(b"\r\n\r\n")
			filename = re.search(rb'filename="([^"]*)"', head)
			if filename is None:
				continue
			name = uuid.uuid4().hex + os.path.splitext(filename.group(1).decode())[1]
			with open(os.path.join(ROOT, "upload", name), "wb") as f:
				f.write(data)
			path = "http://%s/upload/%s" % (self.headers["Host"], name)
		if path is None:
			return self.send_error(400, "no file")
		data = json.dumps({"path": path}).encode()
		self.send_response(200)
		self.send_header("Content-Type", "application/json; charset=utf-8")
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)

ThreadingHTTPServer(("", int(sys.argv[1])), Handler).serve_forever()
