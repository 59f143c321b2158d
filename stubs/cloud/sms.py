#!/usr/bin/env python3
# Stand-in for the SMS gateway (rest.nexmo.com/sms/json) of the local cloud: checks the request, keeps each message it
# accepts in data/sms.jsonl and answers {"messages": [{"status": ...}]}: "0" sent, "2" missing parameter,
# "6" a number it can't send to, "12" a text too long.
import json, os, re, sys, time, urllib.parse

STORE = os.path.join(os.environ.get("COSMOS_CLOUD", "/tmp/cosmos-cloud"), "data", "sms.jsonl")


def main():
    query = urllib.parse.parse_qs(os.environ.get("QUERY_STRING", ""))
    if os.environ.get("REQUEST_METHOD") == "POST":
        query.update(urllib.parse.parse_qs(sys.stdin.read(int(os.environ.get("CONTENT_LENGTH") or 0))))
    p = {k: v[0] for k, v in query.items()}
    missing = [k for k in ("api_key", "api_secret", "from", "to", "text") if not p.get(k)]
    if missing:
        msg = {"status": "2", "error-text": "Missing " + missing[0]}
    elif not re.fullmatch(r"[0-9]{8,15}", p["to"]):
        msg = {"status": "6", "error-text": "Cannot send to " + p["to"]}
    elif len(p["text"]) > 1530:
        msg = {"status": "12", "error-text": "Message too long"}
    else:
        msg = {"status": "0", "to": p["to"], "message-id": "%x" % time.time_ns()}
        with open(STORE, "a") as f:
            f.write(json.dumps({"from": p["from"], "to": p["to"], "text": p["text"]}) + "\n")
    sys.stdout.write("Content-Type: application/json\n\n%s\n" % json.dumps({"message-count": "1", "messages": [msg]}))


main()
