"""Clients and cars: saving a client or a car (clientedit, caredit), a car's jobs for today and a
note's pictures (caredit, clientedit). Replies are computed from the stored data and the request."""
import datetime
import re

import server

CLIENT_FIELDS = ("CLIENT_NAME", "REG_NR", "ADDRESS", "EMAIL", "MOBILE_PHONE")
CAR_FIELDS = ("CAR_NR", "CAR_MARKA", "CAR_MODELIS", "CAR_CLIENT_ID", "CAR_SASIJAS_NR", "CAR_NOTES", "ENGINE_VOLUME",
              "ENGINE_POWER", "CAR_KARBA", "CAR_MOTORS", "CLASS_ID", "VERIFICATION_DATE", "KASKO_DATE", "OCTA_DATE",
              "SURVEY_DATE", "RADIO_LIC_DATE", "FIRECHECK_DATE", "PROTEHNIKA_DATE")
DATES = CAR_FIELDS[11:]


def failed(message):
    return server.response({"success": "0", "MESSAGE": message})


def day(value):
    try:
        return datetime.datetime.strptime(value.strip(), "%d.%m.%Y").date()
    except ValueError:
        return None


def record_id(p, key):
    value = p.get(key, "").strip()
    return int(value) if re.fullmatch(r"-?\d+", value) else None


def save(db, p, table, key, fields, defaults):
    """Updates the row p[key] of table with the fields p sends, or inserts a new row when it is 0."""
    rid = record_id(p, key)
    if rid is None or rid < 0:
        return failed("bad %s" % key)
    values = {f: p[f].strip() for f in fields if f in p}
    if rid == 0:
        values = dict(defaults, **values)
        cur = db.execute("INSERT INTO %s (%s) VALUES (%s)" % (table, ", ".join(values), ", ".join("?" * len(values))),
                         list(values.values()))
        rid = cur.lastrowid
    elif server.one(db, "SELECT 1 FROM %s WHERE %s = ?" % (table, key), (rid,)) is None:
        return failed("no such record")
    elif values:
        db.execute("UPDATE %s SET %s WHERE %s = ?" % (table, ", ".join(f + " = ?" for f in values), key),
                   list(values.values()) + [rid])
    return server.response({"success": "1", key: str(rid)})


def admin_of(db, p):
    user = server.request_user(db, p)
    return user if user and user["ADMIN"] else None


def action_saveClient(db, p, body):
    """Only an admin may save (the app hides the button from others); the name may not be empty."""
    if admin_of(db, p) is None:
        return failed("only an administrator may change clients")
    if (record_id(p, "CLIENT_ID") == 0 or "CLIENT_NAME" in p) and not p.get("CLIENT_NAME", "").strip():
        return failed("the client's name is empty")
    nr = (db.execute("SELECT COALESCE(MAX(CLIENT_ID), 0) + 1 FROM CLIENTS").fetchone()[0])
    return save(db, p, "CLIENTS", "CLIENT_ID", CLIENT_FIELDS, {"CLIENT_NR": "K-%04d" % nr})


def action_saveCar(db, p, body):
    """Only an admin may save; the car needs a number, an existing client and dates as dd.MM.yyyy
    (or empty); CLASS_ID is a number."""
    user = admin_of(db, p)
    if user is None:
        return failed("only an administrator may change cars")
    if record_id(p, "CAR_ID") == 0 or "CAR_NR" in p:
        if not p.get("CAR_NR", "").strip():
            return failed("the car's number is empty")
    if record_id(p, "CAR_ID") == 0 or "CAR_CLIENT_ID" in p:
        client = record_id(p, "CAR_CLIENT_ID")
        if not client or server.one(db, "SELECT 1 FROM CLIENTS WHERE CLIENT_ID = ?", (client,)) is None:
            return failed("pick the car's client")
    for name in DATES:
        if p.get(name, "").strip() and day(p[name]) is None:
            return failed("%s is not a date" % name)
    if "CLASS_ID" in p and record_id(p, "CLASS_ID") is None:
        return failed("bad CLASS_ID")
    return save(db, p, "CARS", "CAR_ID", CAR_FIELDS, {"CAR_USER_ID": user["USER_ID"]})


def action_getTodayMaintenance(db, p, body):
    """The car's jobs the user may see whose period (DATE_START..DATE_END) holds today."""
    car = record_id(p, "CAR_ID")
    if not car:
        return server.response([])
    cond, args, _ = server.visible_jobs(db, dict(p, SELL_DOC_ID=""))
    today = server.now().date()
    out = []
    for r in server.rows(db, "SELECT S.SELL_DOC_ID, S.DOC_NR, S.DATE_START, S.DATE_END, S.TIME_START, S.TIME_END,"
                             " S.DESCRIPTION, COALESCE(W.NAME, S.TASK_TYPE) AS WORK_TYPE FROM SERVICES S"
                             " LEFT JOIN WORK_TYPES W ON W.ABBR = S.TASK_TYPE WHERE S.CAR_ID = ? AND " + cond +
                             " ORDER BY S.TIME_START, S.SELL_DOC_ID", [car] + args):
        start, end = day(r["DATE_START"]), day(r["DATE_END"]) or day(r["DATE_START"])
        if start and start <= today <= end:
            times = "-".join(t for t in (r["TIME_START"], r["TIME_END"]) if t)
            title = " ".join(x for x in (r["DOC_NR"], times, r["WORK_TYPE"]) if x)
            out.append({"SELL_DOC_ID": r["SELL_DOC_ID"], "TITLE": title + (": " + r["DESCRIPTION"] if r["DESCRIPTION"] else "")})
    return server.response(out)


def action_getNotesFiles(db, p, body):
    """The note's uploaded pictures: FILE_PATH is under /data/files/."""
    note = record_id(p, "NOTE_ID")
    return server.response(server.rows(db, "SELECT FILE_DOCUMENT_ID, FILE_PATH FROM FILES WHERE TYPE = 'CAR_NOTES'"
                                           " AND DOCUMENT_ID = ? ORDER BY FILE_DOCUMENT_ID", (note if note else -1,)))
