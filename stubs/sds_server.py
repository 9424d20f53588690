"""Stand-in for the data platform that SendDeviceDataService posts device readings to.

Run: python3 stubs/sds_server.py [port]   (listens on 127.0.0.1, port 9090 by default)
It checks each posted body, prints every factor record and answers {"rc":0},
or {"rc":1,"err":"..."} naming what is missing.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

RECORD_KEYS = ("deviceId", "deviceType", "deviceFactorCode", "deviceFactorValue", "acquisitionDatetime")


def check(body):
    """Returns the error for a body that the platform would refuse, else None."""
    params = body.get("params") if isinstance(body, dict) else None
    if not isinstance(params, list):
        return "params is missing or not a list"
    for i, device in enumerate(params):
        if not isinstance(device, dict) or not device.get("deviceCode"):
            return "params[%d]: deviceCode is missing" % i
        records = device.get("deviceFactorDataList")
        if not isinstance(records, list) or not records:
            return "params[%d] (%s): deviceFactorDataList is missing or empty" % (i, device["deviceCode"])
        for j, record in enumerate(records):
            where = "params[%d].deviceFactorDataList[%d]" % (i, j)
            if not isinstance(record, dict):
                return where + ": not an object"
            for key in RECORD_KEYS:
                value = record.get(key)
                if value is None or (isinstance(value, str) and not value.strip()):
                    return "%s: %s is missing" % (where, key)
    return None


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        # Content-Encoding: UTF-8 names a charset here, not a compression: the body is read as it is.
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            body = json.loads(raw.decode("utf-8"))
        except ValueError as e:
            err = "body is not JSON: %s" % e
        else:
            err = check(body)
        if err is None:
            for device in body["params"]:
                for r in device["deviceFactorDataList"]:
                    print("%s %s %s %s" % (r["deviceId"], r["deviceFactorCode"],
                                           r["deviceFactorValue"], r["acquisitionDatetime"]), flush=True)
            answer = {"rc": 0}
        else:
            print("refused: " + err, flush=True)
            answer = {"rc": 1, "err": err}
        data = json.dumps(answer).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 9090
    print("data platform stand-in listening on 127.0.0.1:%d" % port, flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
