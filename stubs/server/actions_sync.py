"""Synchronisation actions (the sync screen, BackgroundSync, OfflineNew's commitSync):

countData            per device table, how many rows the server holds for this device that it has
                     not taken yet (every row when the device never synced)
executeAllTableSync  {"fullSync": "1"} for a device that never synced, else the rows changed since
                     its last approval, in ParseSync's keys (getClients, getGoods, ...)
approveSync          the device took what executeAllTableSync sent
getFullSync          (wraps server.py's) notes what the full data set held
commitSync           (wraps server.py's) a full sync ended: the device is level with it
postData             stores ModifiedDataBuilder's TABLES[...] body; answers approveSended's object
saveTaskFile         a note's queued picture (CAR_NOTES, multipart); other uploads go to the module before

Changes are logged by the triggers of schema_sync.sql in SYNC_CHANGES (TBL = the device's table).
"""
import base64
import os
import re
import uuid

import server

# device table -> (the action whose rows ParseSync reads for it, the row's id key)
SYNCED = {
    "CLIENTS": ("getClients", "CLIENT_ID"), "CARS": ("getCars", "CAR_ID"), "GOODS": ("getGoods", "GOOD_ID"),
    "STOCK": ("getStock", "STOCK_ID"), "CLIENTS_CONTACT_PERSONS": ("getClientContactPersons", "PERSON_ID"),
    "CLIENT_SERVICE_SCHEDULE": ("getClientServiceSchedule", "CLIENT_SERVICE_SCHEDULE_ID"),
    "CARS_SPARE_PARTS": ("getSpareParts", "SPARE_PART_ID"), "CAR_NOTES": ("getNotes", "NOTE_ID"),
    "IMAGES": ("getImages", "IMAGE_ID"), "SERVICES": ("getServices", "SELL_DOC_ID"),
    "SERVICES_DETS": ("getServicesDets", "SELL_DET_ID"), "SERVICES_TIMES": ("getServicesTimes", "SELL_DET_TIME_ID"),
    "CHECKLISTS": ("getTodayChecklists", "SERVICE_CHECKLIST_ID"),
}
# The tables the sync screen lists (Synchronization.showSync), by their device names.
COUNTED = ["CLIENTS", "GOODS", "CARS", "STOCK", "SERVICES", "SERVICES_DETS", "SERVICES_TIMES", "CHECKLISTS", "CAR_NOTES"]


def max_seq(db):
    return db.execute("SELECT COALESCE(MAX(SEQ), 0) FROM SYNC_CHANGES").fetchone()[0]


def synced_seq(db, p):
    """The last change this device has taken, or None when it never synced."""
    row = server.one(db, "SELECT SYNCED_SEQ FROM DEVICE_SYNC WHERE DEVICE_ID = ?", (p.get("device_id", ""),))
    return None if row is None else row["SYNCED_SEQ"]


def pending(db, p, since, upto):
    """{device table: rows of its action} for the rows changed in (since, upto]; all rows if since is None."""
    q = {"user_id": p.get("user_id", ""), "device_id": p.get("device_id", "")}
    changed = {}
    if since is not None:
        for tbl, rid in db.execute("SELECT TBL, ROW_ID FROM SYNC_CHANGES WHERE SEQ > ? AND SEQ <= ?", (since, upto)):
            changed.setdefault(tbl, set()).add(server.text(rid))
    out = {}
    for tbl, (action, key) in SYNCED.items():
        got = server.ACTIONS[action](db, q, server.Body())["response"]
        got = server.device_goods(got) if tbl == "GOODS" else got
        out[tbl] = got if since is None else [r for r in got if r[key] in changed.get(tbl, ())]
    return out


def action_countData(db, p, body):
    sets = pending(db, p, synced_seq(db, p), max_seq(db))
    return server.response([{"TABLE": t, "COUNT": server.text(len(sets[t]))} for t in COUNTED])


def action_executeAllTableSync(db, p, body):
    since, device = synced_seq(db, p), p.get("device_id", "")
    if since is None:
        return server.response([{"fullSync": "1"}])
    upto = max_seq(db)
    sets = pending(db, p, since, upto)
    db.execute("UPDATE DEVICE_SYNC SET PENDING_SEQ = ? WHERE DEVICE_ID = ?", (upto, device))
    out = {"fullSync": "0"}
    out.update({SYNCED[t][0]: rows for t, rows in sets.items()})
    return server.response([out])


def action_approveSync(db, p, body):
    device = p.get("device_id", "")
    n = db.execute("UPDATE DEVICE_SYNC SET SYNCED_SEQ = PENDING_SEQ WHERE DEVICE_ID = ? AND SYNCED_SEQ IS NOT NULL",
                   (device,)).rowcount
    if not n:
        return server.response([{"ERROR": "1", "MESSAGE": "nothing to approve for this device"}])
    seq = server.one(db, "SELECT SYNCED_SEQ FROM DEVICE_SYNC WHERE DEVICE_ID = ?", (device,))["SYNCED_SEQ"]
    return server.response([{"ERROR": "0", "DEVICE_ID": device, "SYNCED_SEQ": server.text(seq)}])


_full_sync = server.action_getFullSync
_commit_sync = server.action_commitSync


def action_getFullSync(db, p, body):
    """server.py's full data set; the device is level with it once it commits (commitSync)."""
    seq = max_seq(db)
    reply = _full_sync(db, p, body)
    db.execute("INSERT INTO DEVICE_SYNC (DEVICE_ID, SYNCED_SEQ, PENDING_SEQ, FULL_PENDING) VALUES (?, NULL, ?, 1)"
               " ON CONFLICT (DEVICE_ID) DO UPDATE SET PENDING_SEQ = excluded.PENDING_SEQ, FULL_PENDING = 1",
               (p.get("device_id", ""), seq))
    return reply


def action_commitSync(db, p, body):
    """server.py's commitSync; after a getFullSync the device counts as synced. The login's
    download (OfflineNew) also commits, but it leaves the jobs out, so it does not count."""
    reply = _commit_sync(db, p, body)
    if reply["response"][0]["ERROR"] == "0":
        db.execute("UPDATE DEVICE_SYNC SET SYNCED_SEQ = PENDING_SEQ, FULL_PENDING = 0 WHERE DEVICE_ID = ? AND FULL_PENDING = 1",
                   (p.get("device_id", ""),))
    return reply


# ---------------------------------------------------------------- postData

def tables(body):
    """ModifiedDataBuilder's "&TABLES[T][id][COL]=v" (and deeper nestings) as nested dicts."""
    root = {}
    for key, value in body.items():
        parts = re.findall(r"\[([^\]]*)\]", key)
        if not key.startswith("TABLES[") or len(parts) < 2:
            continue
        node = root
        for part in parts[:-1]:
            if not isinstance(node.get(part), dict):   # a job's CAR_NOTES text gives way to its nested notes
                node[part] = {}
            node = node[part]
        if not isinstance(node.get(parts[-1]), dict):
            node[parts[-1]] = value
    return root


def nested(row, key):
    """The rows sent nested under key (a job's CAR_NOTES may also be its plain car-notes text)."""
    value = row.get(key)
    return value.items() if isinstance(value, dict) else []


def picked(row, cols):
    """{server column: value} of the sent fields in cols ({sent key: column}); "null" means not sent."""
    return {col: row[key] for key, col in cols.items() if isinstance(row.get(key), str) and row[key] != "null"}


def save(db, table, key, rid, values, insert_defaults=None):
    """Updates the row rid (a positive id that exists) or inserts a new one; returns its id."""
    if rid.lstrip("-").isdigit() and int(rid) > 0 and server.one(db, "SELECT 1 FROM %s WHERE %s = ?" % (table, key), (int(rid),)):
        if values:
            db.execute("UPDATE %s SET %s WHERE %s = ?" % (table, ", ".join(c + " = ?" for c in values), key),
                       list(values.values()) + [int(rid)])
        return int(rid)
    values = dict(insert_defaults or {}, **values)
    cur = db.execute("INSERT INTO %s (%s) VALUES (%s)" % (table, ", ".join(values), ", ".join("?" * len(values))),
                     list(values.values()))
    return cur.lastrowid


def same(*cols):
    return {c: c for c in cols}


CLIENT_COLS = same("CLIENT_NAME", "EMAIL", "MOBILE_PHONE", "REG_NR", "ADDRESS")
CAR_COLS = same("CAR_NR", "CAR_MARKA", "CAR_MODELIS", "CAR_SASIJAS_NR", "CAR_NOTES", "ENGINE_VOLUME", "ENGINE_POWER",
                "CAR_CLIENT_ID", "CAR_KARBA", "CAR_MOTORS", "KASKO_DATE", "OCTA_DATE", "SURVEY_DATE", "VERIFICATION_DATE",
                "RADIO_LIC_DATE", "FIRECHECK_DATE", "PROTEHNIKA_DATE", "CLASS_ID")
GOOD_COLS = same("ACTION_START", "ACTION_END", "IS_AKCIJA", "ACTION_PERCENT", "OUR_PRICE", "ACTION_PRICE", "PVN_ID",
                 "PRICE_TYPE", "OUR_PRICE_CURRENCY", "CURRENCY_ID", "NAME", "CODE1", "CODE2", "CODE3", "CODE4", "CODE5",
                 "GOOD_SELL_PRICE", "PROFIT_PERCENT", "MEASURE_ID")
JOB_COLS = {"SF_DESCRIPTION": "DESCRIPTION", "SF_DATE_START": "DATE_START", "SF_DATE_END": "DATE_END",
            "SF_TIME_START": "TIME_START", "SF_TIME_END": "TIME_END", "SF_CLIENT_ID": "CLIENT_ID",
            "SE_CLIENT_COMPLAINT": "CLIENT_COMPLAINT", "SE_ALREADY_SIGNED": "ALREADY_SIGNED", "SE_TASK_TYPE": "TASK_TYPE",
            "SE_CAR_ID": "CAR_ID", "PERSON_ID": "PERSON_ID", "WORK_ASSIGNMENT": "WORK_ASSIGNMENT"}
DET_COLS = same("SELL_DOC_ID", "FROM_SELL_DOC_ID", "CAR_ID", "WORK_START", "WORK_END", "FACILITY", "COMPLETION_STATUS",
                "SELL_DET_NOTES", "PHYSICAL_LOCATION", "AMOUNT", "GOOD_ID", "SERVICE_SELL_DET_ID", "CHANGE_STATUS")
TIME_COLS = same("SELL_DET_ID", "ENTERED_BY", "WORKER_USER_ID", "BEGIN_TIME", "END_TIME", "IS_FINISHED", "WORKER_ID")
CHECK_COLS = same("CHECKED", "NOTES", "READ_MEASURE_VALUE")
NOTE_COLS = same("USER_ID", "CAR_ID", "CLIENT_ID", "SELL_DOC_ID", "SELL_DET_ID", "NOTE", "SERVICE_CHECKLIST_ID",
                 "SERVICE_CHECKLIST_VALUE_ID")


def ints(values, *cols):
    """Integer columns sent empty keep their default."""
    return {k: v for k, v in values.items() if not (k in cols and not v.strip().lstrip("-").isdigit())}


def action_postData(db, p, body):
    user = server.request_user(db, p) or {}
    data = tables(body)
    done = {k: [] for k in ("CLIENTS", "CARS", "GOODS", "SERVICES", "SERVICES_DETS", "SERVICES_TIMES",
                            "SERVICE_CHECKLIST", "CAR_NOTES")}
    new_docs, new_dets = {}, {}
    stamp = server.now().strftime("%d.%m.%Y %H:%M")

    def note(nid, row):
        values = ints(picked(row, NOTE_COLS), "USER_ID", "CAR_ID", "CLIENT_ID", "SELL_DOC_ID", "SELL_DET_ID",
                      "SERVICE_CHECKLIST_ID", "SERVICE_CHECKLIST_VALUE_ID")
        for col, new in (("SELL_DOC_ID", new_docs), ("SELL_DET_ID", new_dets)):
            if values.get(col) in new:
                values[col] = new[values[col]]
        got = save(db, "CAR_NOTES", "NOTE_ID", nid, values, {"USER_ID": user.get("USER_ID", 0), "ENTERED": stamp})
        done["CAR_NOTES"].append("%s/%s" % (nid, 0 if str(got) == nid else got))

    def time(tid, row):
        values = ints(picked(row, TIME_COLS), "SELL_DET_ID", "ENTERED_BY", "WORKER_USER_ID", "WORKER_ID")
        if values.get("SELL_DET_ID") in new_dets:
            values["SELL_DET_ID"] = new_dets[values["SELL_DET_ID"]]
        save(db, "SERVICES_TIMES", "SELL_DET_TIME_ID", tid, values)
        done["SERVICES_TIMES"].append(tid)

    def det(did, row):
        values = ints(picked(row, DET_COLS), "SELL_DOC_ID", "FROM_SELL_DOC_ID", "CAR_ID", "GOOD_ID", "SERVICE_SELL_DET_ID")
        if values.get("SELL_DOC_ID") in new_docs:
            values["SELL_DOC_ID"] = new_docs[values["SELL_DOC_ID"]]
        new_dets[did] = str(save(db, "SERVICES_DETS", "SELL_DET_ID", did, values))
        done["SERVICES_DETS"].append(did)
        for tid, t in nested(row, "SERVICES_TIMES"):
            time(tid, t)

    for cid, row in data.get("CLIENTS", {}).items():
        save(db, "CLIENTS", "CLIENT_ID", cid, picked(row, CLIENT_COLS))
        done["CLIENTS"].append(cid)
    for cid, row in data.get("CARS", {}).items():
        save(db, "CARS", "CAR_ID", cid, ints(picked(row, CAR_COLS), "CAR_CLIENT_ID", "CLASS_ID"))
        done["CARS"].append(cid)
    for gid, row in data.get("GOODS", {}).items():
        save(db, "GOODS", "GOOD_ID", gid, ints(picked(row, GOOD_COLS), "PVN_ID", "CURRENCY_ID", "MEASURE_ID"))
        done["GOODS"].append(gid)
    for sid, row in data.get("SERVICES", {}).items():
        if row.get("TYPE") != "SELL_DOC":   # lines and tasks come in SERVICES_DETS / are the server's
            continue
        values = ints(picked(row, JOB_COLS), "CLIENT_ID", "CAR_ID", "PERSON_ID")
        if row.get("SE_DOC_STATE", "").isdigit():
            values["DOC_STATE_ID"] = row["SE_DOC_STATE"]
        is_new = not (sid.isdigit() and server.one(db, "SELECT 1 FROM SERVICES WHERE SELL_DOC_ID = ?", (int(sid),)))
        got = save(db, "SERVICES", "SELL_DOC_ID", sid, values)
        if is_new:
            db.execute("UPDATE SERVICES SET DOC_NR = ? WHERE SELL_DOC_ID = ? AND DOC_NR = ''", ("S-%d" % got, got))
            db.execute("INSERT OR IGNORE INTO SELL_DOC_WORKERS (SELL_DOC_ID, WORKER_ID)"
                       " SELECT ?, WORKER_ID FROM WORKERS WHERE USER_ID = ?", (got, user.get("USER_ID", 0)))
        new_docs[sid] = str(got)
        done["SERVICES"].append(sid)
        for did, d in nested(row, "SELL_DETS"):
            det(did, d)
        for nid, n in nested(row, "CAR_NOTES"):
            note(nid, n)
    for did, row in data.get("SERVICES_DETS", {}).items():
        det(did, row)
    for tid, row in data.get("SERVICES_TIMES", {}).items():
        time(tid, row)
    for lid, row in data.get("SERVICE_CHECKLISTS", {}).items():
        save(db, "SERVICE_CHECKLISTS", "SERVICE_CHECKLIST_ID", lid, picked(row, CHECK_COLS))
        done["SERVICE_CHECKLIST"].append(lid)
    for nid, row in data.get("CAR_NOTES", {}).items():
        note(nid, row)
    return {k: ",".join(v) for k, v in done.items()}


# ---------------------------------------------------------------- files

_other_saveTaskFile = server.ACTIONS.get("saveTaskFile")


def action_saveTaskFile(db, p, body):
    """The queued note pictures that Synchronization / BackgroundSync upload: type CAR_NOTES, a
    multipart "fileToUpload", the note in FILE_DOCUMENT_ID. Stored under the data folder's files/
    and in FILES; "http" is relative to the host root. Other uploads go to the saveTaskFile of the
    module loaded before this one, if any, else are stored the same way (a "base64" field too)."""
    if _other_saveTaskFile and not (p.get("type") == "CAR_NOTES" and body.content_type.startswith("multipart/")):
        return _other_saveTaskFile(db, p, body)
    kind = p.get("type", "")
    doc = next((p[k] for k in ("FILE_DOCUMENT_ID", "ID", "GOOD_ID") if p.get(k, "").lstrip("-").isdigit()), "0")
    parts = [part for part in server.multipart_parts(body) if part[1] is not None]
    if parts:
        filename, data = parts[0][1], parts[0][2]
    else:
        encoded = server.parse_form(body.text, plus=True, tilde=False).get("base64", "")
        filename, data = "upload.png", base64.b64decode(encoded) if encoded else b""
    if not data:
        return {"success": "0", "ERROR": "1", "MESSAGE": "no file"}
    name = "%s_%s_%s%s" % (kind.lower() or "file", doc, uuid.uuid4().hex[:8], os.path.splitext(filename)[1] or ".png")
    with open(os.path.join(server.DATA_DIR, "files", name), "wb") as f:
        f.write(data)
    user = server.request_user(db, p) or {}
    cur = db.execute("INSERT INTO FILES (TYPE, DOCUMENT_ID, FILE_PATH, USER_ID, ENTERED) VALUES (?, ?, ?, ?, ?)",
                     (kind, int(doc), name, user.get("USER_ID", 0), server.now().isoformat(" ")))
    return {"success": "1", "FILE_DOCUMENT_ID": doc, "FILE_ID": server.text(cur.lastrowid),
            "http": ("data/files/" + name) if kind == "CAR_NOTES" else name}
