"""Service jobs (serviceFragment, serviceedit, checklist, ChecklistAdapter, summary, AcceptPNA,
FileCentral, notesactivity): the job list, the working day, one job and its lines, checklists,
spares, serial numbers, the signed acceptance and uploaded files.

A job is a SERVICES row; a task is one with TASK_QUEUE_ID > 0. Its TASK_TYPE is a work type and
also its state: A active, W waiting (paused), C completed. A line (SERVICES_DETS) is a service
when its good IS_PAKALPOJUMS = 'T'; a spare of a line has SERVICE_SELL_DET_ID = that line.
COMPLETION_STATUS of a line: '' new, A running, P paused, C completed. Dates are dd.MM.yyyy."""
import base64
import binascii
import datetime
import os

import server
from server import one, rows, text, response

DMY = "%d.%m.%Y"
TIMES = "%d.%m.%Y %H:%M:%S"


def day(value):
    try:
        return datetime.datetime.strptime(value.strip(), DMY).date()
    except ValueError:
        return None


def num(value, default=0):
    try:
        return int(str(value).strip())
    except ValueError:
        return default


def color(db, abbr):
    r = one(db, "SELECT COLOR FROM WORK_TYPES WHERE ABBR = ?", (abbr,))
    return r["COLOR"] if r else "#FFFFFF"


def hhmm(seconds):
    return "%02d:%02d" % (seconds // 3600, seconds % 3600 // 60)


def user_of(db, p):
    return server.request_user(db, p) or {}


# ---------------------------------------------------------------- the job list

def loaded(db, jobs):
    """Product lines of the jobs to load into the van, and how many are loaded up."""
    ids = [int(j["SELL_DOC_ID"]) for j in jobs] or [0]
    marks = ",".join("?" * len(ids))
    r = one(db, "SELECT COUNT(*) AS N, COALESCE(SUM(D.LOADED = '1'), 0) AS L FROM SERVICES_DETS D JOIN GOODS G"
                " ON G.GOOD_ID = D.GOOD_ID WHERE G.IS_PAKALPOJUMS <> 'T' AND D.SELL_DOC_ID IN (%s)" % marks, ids)
    return {"havetToLoad": r["N"], "loadedUp": r["L"]}


def jobs_between(db, p, first, last):
    """The user's jobs whose planned days overlap first..last (and of CLIENT_ID when sent)."""
    out = []
    for job in server.ACTIONS["getServices"](db, p, None)["response"]:
        start, end = day(job["date_start"]), day(job["date_end"]) or day(job["date_start"])
        if start is None or start > last or end < first:
            continue
        if num(p.get("CLIENT_ID", ""), 0) and job["CLIENT_ID"] != p["CLIENT_ID"].strip():
            continue
        made = one(db, "SELECT COALESCE(U.FULL_NAME, '') AS N FROM SERVICES S LEFT JOIN USERS U"
                       " ON U.USER_ID = S.ENTERED_BY WHERE S.SELL_DOC_ID = ?", (job["SELL_DOC_ID"],))
        job["user_name"] = made["N"] if made else ""
        out.append(job)
    return out


def action_loadJobs(db, p, body):
    """One day (DATE_FROM_TO) or a range (DATE_FROM, DATE_TO), optionally for one CLIENT_ID."""
    if p.get("DATE_FROM_TO"):
        first = last = day(p["DATE_FROM_TO"])
    else:
        first, last = day(p.get("DATE_FROM", "")), day(p.get("DATE_TO", ""))
    if first is None or last is None:
        return {"jobs": [], "loaded": {"havetToLoad": 0, "loadedUp": 0}, "ERROR": "1", "MESSAGE": "bad dates"}
    jobs = jobs_between(db, p, first, last)
    return {"jobs": jobs, "loaded": loaded(db, jobs)}


def action_loadJobLoadup(db, p, body):
    today = server.now().date()
    return {"loaded": loaded(db, jobs_between(db, p, today, today))}


def action_notifyJob(db, p, body):
    """The user's jobs not completed (TASK_TYPE C), each with its client and planned start."""
    return response(rows(db, "SELECT C.CLIENT_NAME, S.SELL_DOC_ID AS ID, TRIM(S.DATE_START || ' ' || S.TIME_START) AS BEGIN_TIME"
                             " FROM SERVICES S JOIN CLIENTS C ON C.CLIENT_ID = S.CLIENT_ID JOIN SELL_DOC_WORKERS W"
                             " ON W.SELL_DOC_ID = S.SELL_DOC_ID JOIN WORKERS K ON K.WORKER_ID = W.WORKER_ID"
                             " WHERE K.USER_ID = ? AND S.TASK_TYPE <> 'C' ORDER BY S.SELL_DOC_ID", (user_of(db, p).get("USER_ID", 0),)))


# ---------------------------------------------------------------- the working day

def user_day(db, user):
    key = (user["USER_ID"], server.now().date().isoformat())
    return one(db, "SELECT * FROM USER_DAYS WHERE USER_ID = ? AND DAY = ?", key), key


def action_startDay(db, p, body):
    """success 1; -1 when no worker is linked to the user; 0 for an unknown user. startLunch=T
    starts the lunch of a started day (0 when the day is not started or lunch was had)."""
    user = user_of(db, p)
    if not user:
        return response({"success": "0"})
    if not one(db, "SELECT 1 FROM WORKERS WHERE USER_ID = ?", (user["USER_ID"],)):
        return response({"success": "-1"})
    row, key = user_day(db, user)
    t = server.now().isoformat(" ")
    if p.get("startLunch") == "T":
        if not row or not row["STARTED_AT"] or row["ENDED_AT"] or row["LUNCH_START"]:
            return response({"success": "0"})
        db.execute("UPDATE USER_DAYS SET LUNCH_START = ? WHERE USER_ID = ? AND DAY = ?", (t,) + key)
    elif not row:
        db.execute("INSERT INTO USER_DAYS (USER_ID, DAY, STARTED_AT) VALUES (?, ?, ?)", key + (t,))
    elif row["ENDED_AT"]:  # started again the same day: the day goes on
        db.execute("UPDATE USER_DAYS SET ENDED_AT = NULL WHERE USER_ID = ? AND DAY = ?", key)
    return response({"success": "1"})


def action_endDay(db, p, body):
    """Ends the started day (success 0 if none), closing the user's running line times;
    endLunch=T ends the running lunch instead (IS_LUNCH "T")."""
    user = user_of(db, p)
    row, key = user_day(db, user) if user else (None, None)
    t = server.now()
    if p.get("endLunch") == "T":
        ok = bool(row and row["LUNCH_START"] and not row["LUNCH_END"])
        if ok:
            db.execute("UPDATE USER_DAYS SET LUNCH_END = ? WHERE USER_ID = ? AND DAY = ?", (t.isoformat(" "),) + key)
        return response({"IS_LUNCH": "T", "success": "1" if ok else "0"})
    if not row or not row["STARTED_AT"] or row["ENDED_AT"]:
        return response({"success": "0"})
    db.execute("UPDATE USER_DAYS SET ENDED_AT = ?, LUNCH_END = COALESCE(LUNCH_END, CASE WHEN LUNCH_START IS NULL"
               " THEN NULL ELSE ? END) WHERE USER_ID = ? AND DAY = ?", (t.isoformat(" "), t.isoformat(" ")) + key)
    db.execute("UPDATE SERVICES_TIMES SET END_TIME = ?, IS_FINISHED = 'T' WHERE WORKER_USER_ID = ? AND IS_FINISHED = 'F'",
               (t.strftime(TIMES), user["USER_ID"]))
    return response({"success": "1"})


def action_loadHoursToday(db, p, body):
    """inside: time on job lines today; outside: the rest of the working day (less lunch);
    overwork: the day beyond 8 hours. qual and road are not recorded here."""
    user = user_of(db, p)
    t = server.now()
    inside = 0
    for b, e in db.execute("SELECT BEGIN_TIME, END_TIME FROM SERVICES_TIMES WHERE WORKER_USER_ID = ? AND BEGIN_TIME LIKE ?",
                           (user.get("USER_ID", 0), t.strftime(DMY) + "%")):
        inside += server.worked_seconds(b, e or t.strftime(TIMES))
    row = user_day(db, user)[0] if user else None
    worked = 0
    if row and row["STARTED_AT"]:
        at = lambda s: datetime.datetime.fromisoformat(s) if s else t
        worked = max(0, int((at(row["ENDED_AT"]) - at(row["STARTED_AT"])).total_seconds()))
        if row["LUNCH_START"]:
            worked -= max(0, int((at(row["LUNCH_END"]) - at(row["LUNCH_START"])).total_seconds()))
    return {"inside": hhmm(inside), "outside": hhmm(max(0, worked - inside)),
            "overwork": hhmm(max(0, worked - 8 * 3600)), "qual": "00:00", "road": "00:00"}


# ---------------------------------------------------------------- one job

def find_job(db, p):
    q = num(p.get("TASK_QUEUE_ID", "0"))
    if q > 0:
        return one(db, "SELECT * FROM SERVICES WHERE TASK_QUEUE_ID = ?", (q,))
    return one(db, "SELECT * FROM SERVICES WHERE SELL_DOC_ID = ?", (num(p.get("SELL_DOC_ID", "0")),))


def line_rows(db, job, user, products):
    out = []
    for d in rows(db, "SELECT D.*, G.NAME AS L1, G.WEIGHT_TYPE_TRUCK,"
                      " CASE WHEN EXISTS (SELECT 1 FROM SERVICE_CHECKLISTS L WHERE L.SELL_DET_ID = D.SELL_DET_ID)"
                      " THEN '1' ELSE '0' END AS IS_CHECKLIST FROM SERVICES_DETS D JOIN GOODS G ON G.GOOD_ID = D.GOOD_ID"
                      " WHERE D.SELL_DOC_ID = ? AND (G.IS_PAKALPOJUMS = 'T') = ? ORDER BY D.SELL_DET_ID",
                  (job["SELL_DOC_ID"], 0 if products else 1)):
        for key in ("WORK_START", "WORK_END"):
            date, _, time = d[key].partition(" ")
            d[key + "_DATE"], d[key + "_TIME"] = date, time
        total = mine = 0
        for b, e, w in db.execute("SELECT BEGIN_TIME, END_TIME, WORKER_USER_ID FROM SERVICES_TIMES WHERE SELL_DET_ID = ?"
                                  " AND IS_FINISHED = 'T'", (d["SELL_DET_ID"],)):  # finished time; the app times a running line
            s = server.worked_seconds(b, e)
            total += s
            mine += s if w == user.get("USER_ID") else 0
        d["SECONDS"] = text(total)
        d["WORKER_HOURS"], d["WORKER_MINUTES"], d["WORKER_SECONDS"] = text(mine // 3600), text(mine % 3600 // 60), text(mine % 60)
        d["COLOR"] = color(db, d["COMPLETION_STATUS"]) if d["COMPLETION_STATUS"] else color(db, job["TASK_TYPE"])
        d["NOTES"] = d["SELL_DET_NOTES"]
        out.append(d)
    return out


def action_loadJob(db, p, body):
    job = find_job(db, p)
    if job is None:
        return response([])
    user = user_of(db, p)
    sid = job["SELL_DOC_ID"]
    client = one(db, "SELECT * FROM CLIENTS WHERE CLIENT_ID = ?", (job["CLIENT_ID"],)) or {}
    car = one(db, "SELECT * FROM CARS WHERE CAR_ID = ?", (job["CAR_ID"],)) or {}
    workers = db.execute("SELECT K.WORKER_ID, K.WORKER_NAME FROM SELL_DOC_WORKERS W JOIN WORKERS K ON K.WORKER_ID = W.WORKER_ID"
                         " WHERE W.SELL_DOC_ID = ? ORDER BY K.WORKER_ID", (sid,)).fetchall()
    state = one(db, "SELECT DOC_STATE_NAME FROM DOC_STATES WHERE DOC_STATE_ID = ?", (job["DOC_STATE_ID"],))
    gps = client.get("GPS_COORDS", "").split(",")
    lat, lon = job["LATITUDE"], job["LONGITUDE"]
    if not lat and len(gps) == 2:
        lat, lon = gps[0].strip(), gps[1].strip()
    lines = line_rows(db, job, user, False)
    running = any(d["INCOMPLETE"] == "1" for d in lines) or job["TASK_TYPE"] in ("A", "W")
    out = {
        "SELL_DOC_ID": text(sid), "TASK_QUEUE_ID": text(job["TASK_QUEUE_ID"]),
        "NOTES_FOR_WORKER": job["CLIENT_COMPLAINT"], "WORK_ASSIGNMENT": job["WORK_ASSIGNMENT"],
        "CLIENT_NAME": client.get("CLIENT_NAME", ""), "CLIENT_ID": text(job["CLIENT_ID"]),
        "WORKERS": ", ".join(w[1] for w in workers), "WORKER_IDS": ",".join(str(w[0]) for w in workers),
        "VERIFICATION_DATE": job["VERIFICATION_DATE"], "DOCINFO": job["DOC_NR"], "TASK_TYPE": job["TASK_TYPE"],
        "WORK_START_DATE": job["DATE_START"], "WORK_START_TIME": job["TIME_START"],
        "WORK_END_DATE": job["DATE_END"], "WORK_END_TIME": job["TIME_END"], "WORK_PERIOD": job["WORK_PERIOD"],
        "CAR": " ".join(x for x in (car.get("CAR_MARKA"), car.get("CAR_MODELIS"), car.get("CAR_NR")) if x),
        "CAR_ID": text(job["CAR_ID"]), "NOTES": job["DESCRIPTION"], "INCOMPLETE": "1" if running else "0",
        "latitude": float(lat or 0), "longitude": float(lon or 0),  # read with getDouble
        "TASKS": rows(db, "SELECT FILE_DOCUMENT_ID, FILE_PATH FROM FILES WHERE TYPE = 'TASK_QUEUE' AND DOCUMENT_ID = ?"
                          " ORDER BY FILE_DOCUMENT_ID", (job["TASK_QUEUE_ID"],)),
        "SELL_DETS": lines, "SELL_DET_PRODUCTS": line_rows(db, job, user, True),
        "CAR_NOTES": server.ACTIONS["getNotes"](db, {"SELL_DOC_ID": text(sid)}, None)["response"] if sid else [],
        "PERSONS": rows(db, "SELECT PERSON_ID, TRIM(PERSON_NAME || ' ' || PERSON_SURNAME) AS PERSON"
                            " FROM CLIENTS_CONTACT_PERSONS WHERE CLIENT_ID = ? AND IN_ACTIVE = '0'", (job["CLIENT_ID"],)),
        "PERSON_ID": text(job["PERSON_ID"]),
    }
    if state:
        out["DOC_STATE_NAME"] = state["DOC_STATE_NAME"]
    if job["ALREADY_SIGNED"] == "1":  # its presence alone marks the job signed
        out["ALREADY_SIGNED"] = "1"
    return response([out])


def next_queue_id(db):
    """The queue id after every one in use, a task's own or a job's pictures' (FILES_QUEUE_ID)."""
    return one(db, "SELECT COALESCE(MAX(MAX(TASK_QUEUE_ID), MAX(FILES_QUEUE_ID)), 0) + 1 AS N FROM SERVICES")["N"]


def action_saveJob(db, p, body):
    """TYPE NEW_JOB / NEW_TASK insert, DEFAULT updates the job (success 1). A save sent with
    TASK_QUEUE_ID 0 (a job, or a new task) answers the queue id that holds the job's pictures:
    serviceedit uploads the pictures taken before the save under it (a job's FILES_QUEUE_ID, given
    at its first such save). success 0: no client for a new one, dates that do not parse, an end
    before the start, or an unknown job."""
    user = user_of(db, p)
    kind = p.get("TYPE", "DEFAULT")
    start, end = p.get("START_DATE", "").strip(), p.get("END_DATE", "").strip()
    if (start and day(start) is None) or (end and day(end) is None):
        return response({"success": "0", "MESSAGE": "bad date"})
    if start and end and (day(end), p.get("END_TIME", "")) < (day(start), p.get("START_TIME", "")):
        return response({"success": "0", "MESSAGE": "ends before it starts"})
    values = {"DESCRIPTION": p.get("NOTES"), "DATE_START": p.get("START_DATE"), "DATE_END": p.get("END_DATE"),
              "TIME_START": p.get("START_TIME"), "TIME_END": p.get("END_TIME"), "WORK_ASSIGNMENT": p.get("WORK_ASSIGNMENT"),
              "VERIFICATION_DATE": p.get("VERIFICATION_DATE"), "TASK_TYPE": p.get("TASK_TYPE"),
              "CLIENT_COMPLAINT": p.get("CLIENT_COMPLAINT")}
    if num(p.get("CAR_ID", ""), -1) >= 0:
        values["CAR_ID"] = num(p["CAR_ID"])
    if num(p.get("PERSON_ID", ""), 0) > 0:
        values["PERSON_ID"] = num(p["PERSON_ID"])
    values = {k: v for k, v in values.items() if v is not None}
    if kind in ("NEW_JOB", "NEW_TASK"):
        client = num(p.get("CLIENT_ID", ""), 0)
        if not one(db, "SELECT 1 FROM CLIENTS WHERE CLIENT_ID = ?", (client,)):
            return response({"success": "0", "MESSAGE": "no client"})
        sid = (one(db, "SELECT COALESCE(MAX(SELL_DOC_ID), 0) + 1 AS N FROM SERVICES")["N"])
        queue = next_queue_id(db) if kind == "NEW_TASK" else 0
        values.update(SELL_DOC_ID=sid, CLIENT_ID=client, TASK_QUEUE_ID=queue, DOC_NR="" if queue else "AKT-%04d" % sid,
                      DOC_STATE_ID=1, ENTERED=server.now().strftime("%d.%m.%Y %H:%M"), ENTERED_BY=user.get("USER_ID", 0))
        values.setdefault("TASK_TYPE", "REM")
        db.execute("INSERT INTO SERVICES (%s) VALUES (%s)" % (", ".join(values), ", ".join("?" * len(values))),
                   list(values.values()))
        success = queue or sid
    else:
        job = find_job(db, p)
        if job is None:
            return response({"success": "0", "MESSAGE": "no such job"})
        sid = job["SELL_DOC_ID"]
        if values:
            db.execute("UPDATE SERVICES SET %s WHERE SELL_DOC_ID = ?" % ", ".join(k + " = ?" for k in values),
                       list(values.values()) + [sid])
        success = 1
    if num(p.get("TASK_QUEUE_ID", "0")) == 0:
        db.execute("UPDATE SERVICES SET FILES_QUEUE_ID = ? WHERE SELL_DOC_ID = ? AND TASK_QUEUE_ID = 0 AND FILES_QUEUE_ID = 0",
                   (next_queue_id(db), sid))
        job = one(db, "SELECT TASK_QUEUE_ID, FILES_QUEUE_ID FROM SERVICES WHERE SELL_DOC_ID = ?", (sid,))
        success = job["TASK_QUEUE_ID"] or job["FILES_QUEUE_ID"]
    workers = [num(w) for w in p.get("SELL_DOC_WORKER_ID", "").split(",") if num(w, 0) > 0]
    if workers or kind != "DEFAULT":
        db.execute("DELETE FROM SELL_DOC_WORKERS WHERE SELL_DOC_ID = ?", (sid,))
        db.executemany("INSERT OR IGNORE INTO SELL_DOC_WORKERS VALUES (?, ?)", [(sid, w) for w in workers])
    return response({"success": text(success), "SELL_DOC_ID": text(sid), "TASK_QUEUE_ID_LIST": text(success)})


def action_saveJobPost(db, p, body):
    merged = dict(p)
    merged.update(body)
    return action_saveJob(db, merged, body)


def set_job_state(db, p, state):
    job = find_job(db, p)
    if job is None:
        return response({"success": "0"})
    db.execute("UPDATE SERVICES SET TASK_TYPE = ? WHERE SELL_DOC_ID = ?", (state, job["SELL_DOC_ID"]))
    return response({"success": "1", "color": color(db, state)})


def action_startJob(db, p, body):
    return set_job_state(db, p, "A")


def action_pauseJob(db, p, body):
    return set_job_state(db, p, "W")


def action_stopJob(db, p, body):
    return set_job_state(db, p, "C")


# ---------------------------------------------------------------- one line: start, pause, stop

def close_times(db, det, user_id):
    db.execute("UPDATE SERVICES_TIMES SET END_TIME = ?, IS_FINISHED = 'T' WHERE SELL_DET_ID = ? AND WORKER_USER_ID = ?"
               " AND IS_FINISHED = 'F'", (server.now().strftime(TIMES), det, user_id))


def line_state(db, det, status, incomplete):
    db.execute("UPDATE SERVICES_DETS SET COMPLETION_STATUS = ?, INCOMPLETE = ? WHERE SELL_DET_ID = ?", (status, incomplete, det))


def action_startJobM(db, p, body):
    """success = the row position sent; 0 when the user already runs a line or the line is done."""
    user = user_of(db, p)
    det = one(db, "SELECT * FROM SERVICES_DETS WHERE SELL_DET_ID = ?", (num(p.get("SELL_DET_ID", "0")),))
    busy = one(db, "SELECT 1 FROM SERVICES_TIMES WHERE WORKER_USER_ID = ? AND IS_FINISHED = 'F'", (user.get("USER_ID"),))
    if not user or det is None or busy or det["COMPLETION_STATUS"] == "C":
        return response({"success": "0", "color": ""})
    worker = one(db, "SELECT WORKER_ID FROM WORKERS WHERE USER_ID = ?", (user["USER_ID"],)) or {"WORKER_ID": 0}
    db.execute("INSERT INTO SERVICES_TIMES (SELL_DET_ID, ENTERED_BY, WORKER_USER_ID, WORKER_ID, BEGIN_TIME) VALUES (?, ?, ?, ?, ?)",
               (det["SELL_DET_ID"], user["USER_ID"], user["USER_ID"], worker["WORKER_ID"], server.now().strftime(TIMES)))
    line_state(db, det["SELL_DET_ID"], "A", "1")
    return response({"success": text(p.get("position", "1")), "color": color(db, "A")})


def action_pauseJobM(db, p, body):
    user = user_of(db, p)
    det = num(p.get("SELL_DET_ID", "0"))
    close_times(db, det, user.get("USER_ID"))
    line_state(db, det, "P", "0")
    return response({"success": text(p.get("position", "1")), "color": color(db, "P")})


def open_items(db, det):
    """What keeps a line from finishing: unchecked checklist points (not titles with points
    below, not the summary) and spares whose change is not settled ('', M, R)."""
    items = one(db, "SELECT COUNT(*) AS N FROM SERVICE_CHECKLISTS L WHERE L.SELL_DET_ID = ? AND L.CHECKED = ''"
                    " AND L.IS_SUMMARY = '0' AND NOT EXISTS (SELECT 1 FROM SERVICE_CHECKLISTS C"
                    " WHERE C.PARENT_ID = L.SERVICE_CHECKLIST_ID)", (det,))["N"]
    spares = one(db, "SELECT COUNT(*) AS N FROM SERVICES_DETS WHERE SERVICE_SELL_DET_ID = ?"
                     " AND CHANGE_STATUS IN ('', 'M', 'R')", (det,))["N"]
    return items + spares


def action_stopJobM(db, p, body):
    """Finishes a line (maintenance_errors 0) unless open_items remain; the job is completed
    (TASK_TYPE C) when none of its service lines is left unfinished."""
    user = user_of(db, p)
    det = num(p.get("SELL_DET_ID", "0"))
    position = text(p.get("position") or det)
    errors = open_items(db, det)
    if errors:
        return response({"success": position, "maintenance_errors": text(errors), "color": ""})
    close_times(db, det, user.get("USER_ID"))
    line_state(db, det, "C", "0")
    doc = one(db, "SELECT SELL_DOC_ID FROM SERVICES_DETS WHERE SELL_DET_ID = ?", (det,))
    if doc and not one(db, "SELECT 1 FROM SERVICES_DETS D JOIN GOODS G ON G.GOOD_ID = D.GOOD_ID WHERE D.SELL_DOC_ID = ?"
                           " AND G.IS_PAKALPOJUMS = 'T' AND D.COMPLETION_STATUS <> 'C'", (doc["SELL_DOC_ID"],)):
        db.execute("UPDATE SERVICES SET TASK_TYPE = 'C' WHERE SELL_DOC_ID = ?", (doc["SELL_DOC_ID"],))
    return response({"success": position, "maintenance_errors": "0", "color": color(db, "C")})


# ---------------------------------------------------------------- lines and spares

def action_insertSpareDet(db, p, body):
    """A line on SELL_DOC_ID, or a spare of line SELL_DET_ID (from the checklist). A product is
    taken from user_stock_id when that stock holds it. success 0: unknown good, job or line,
    or an amount that is not above 0."""
    good = one(db, "SELECT * FROM GOODS WHERE GOOD_ID = ?", (num(p.get("GOOD_ID", ""), 0),))
    try:
        amount = float(p.get("AMOUNT", "").replace(",", ".") or "1")
    except ValueError:
        amount = 0
    parent = one(db, "SELECT * FROM SERVICES_DETS WHERE SELL_DET_ID = ?", (num(p.get("SELL_DET_ID", ""), 0),)) \
        if num(p.get("SELL_DET_ID", ""), 0) > 0 else None
    doc = parent["SELL_DOC_ID"] if parent else num(p.get("SELL_DOC_ID", ""), 0)
    job = one(db, "SELECT * FROM SERVICES WHERE SELL_DOC_ID = ?", (doc,))
    if good is None or job is None or amount <= 0:
        return response({"success": "0"})
    cur = db.execute("INSERT INTO SERVICES_DETS (SELL_DOC_ID, GOOD_ID, AMOUNT, CAR_ID, SERVICE_SELL_DET_ID, CHANGE_STATUS)"
                     " VALUES (?, ?, ?, ?, ?, ?)", (doc, good["GOOD_ID"], "%g" % amount, job["CAR_ID"],
                                                    parent["SELL_DET_ID"] if parent else 0, "C" if parent else ""))
    stock = num(p.get("user_stock_id", ""), 0)
    if good["IS_PAKALPOJUMS"] != "T" and stock:
        db.execute("UPDATE STOCK SET AMOUNT = CAST(AMOUNT AS REAL) - ? WHERE STOCK_NR = ? AND GOOD_ID = ?",
                   (amount, stock, good["GOOD_ID"]))
    return response({"success": text(cur.lastrowid)})


_other_deleteSellDet = server.ACTIONS.get("deleteSellDet")


def action_deleteSellDet(db, p, body):
    """Deletes a line with its spares, times and checklist; not a running or finished line. The
    sell documents' module, when loaded, deletes the lines themselves (it gives their stock back)."""
    det = one(db, "SELECT * FROM SERVICES_DETS WHERE SELL_DET_ID = ?", (num(p.get("SELL_DET_ID", ""), 0),))
    if det is None or det["COMPLETION_STATUS"] in ("A", "C"):
        return response({"success": "0"})
    ids = [det["SELL_DET_ID"]] + [r[0] for r in db.execute(
        "SELECT SELL_DET_ID FROM SERVICES_DETS WHERE SERVICE_SELL_DET_ID = ?", (det["SELL_DET_ID"],))]
    for i in ids:
        db.execute("DELETE FROM SERVICES_TIMES WHERE SELL_DET_ID = ?", (i,))
        db.execute("DELETE FROM SERVICE_CHECKLISTS WHERE SELL_DET_ID = ?", (i,))
        db.execute("UPDATE SERIAL_NUMBERS SET SELL_DET_ID = 0 WHERE SELL_DET_ID = ?", (i,))
        if _other_deleteSellDet:
            _other_deleteSellDet(db, {"SELL_DET_ID": str(i)}, body)
        else:
            db.execute("DELETE FROM SERVICES_DETS WHERE SELL_DET_ID = ?", (i,))
    return response({"success": "1"})


def action_changeAmount(db, p, body):
    try:
        amount = float(p.get("AMOUNT", "").replace(",", "."))
    except ValueError:
        amount = 0
    if amount <= 0:
        return response({"success": "0"})
    n = db.execute("UPDATE SERVICES_DETS SET AMOUNT = ? WHERE SELL_DET_ID = ?", ("%g" % amount, num(p.get("SELL_DET_ID", ""), 0))).rowcount
    return response({"success": text(n)})


def action_getSpares(db, p, body):
    return response(rows(db, "SELECT D.SELL_DET_ID, D.AMOUNT, G.NAME AS L1, G.CODE1, D.CHANGE_STATUS,"
                             " COALESCE(M.DEFAULT_NAME, '') AS MEASURE_NAME FROM SERVICES_DETS D JOIN GOODS G ON G.GOOD_ID = D.GOOD_ID"
                             " LEFT JOIN MEASURES M ON M.MEASURE_ID = G.MEASURE_ID WHERE D.SERVICE_SELL_DET_ID = ?"
                             " ORDER BY D.SELL_DET_ID", (num(p.get("SELL_DET_ID", ""), 0),)))


# ---------------------------------------------------------------- checklists

def action_loadChecklist(db, p, body):
    det = num(p.get("SELL_DET_ID", ""), 0)
    job = one(db, "SELECT S.TASK_TYPE FROM SERVICES S JOIN SERVICES_DETS D ON D.SELL_DOC_ID = S.SELL_DOC_ID"
                  " WHERE D.SELL_DET_ID = ?", (det,)) or {"TASK_TYPE": ""}
    items = rows(db, "SELECT SERVICE_CHECKLIST_ID, PARENT_ID, TITLE, NUMBER, CHECKED, NOTES, IS_TITLE, READ_MEASURE,"
                     " READ_MEASURE_VALUE, SELL_DET_ID, IS_SUMMARY FROM SERVICE_CHECKLISTS WHERE SELL_DET_ID = ?"
                     " AND IS_SUMMARY = '0' ORDER BY SORT_ORDER, SERVICE_CHECKLIST_ID", (det,))
    for item in items:
        item.update(SPARE="0", TASK_TYPE=job["TASK_TYPE"])
    spares = rows(db, "SELECT D.SELL_DET_ID, G.NAME AS L1, G.CODE1, D.SELL_DET_NOTES, D.CHANGE_STATUS, D.GOOD_ID, D.AMOUNT"
                      " FROM SERVICES_DETS D JOIN GOODS G ON G.GOOD_ID = D.GOOD_ID WHERE D.SERVICE_SELL_DET_ID = ?"
                      " ORDER BY D.SELL_DET_ID", (det,))
    for s in spares:
        s.update(SPARE="1", IS_SUMMARY="0", TASK_TYPE=job["TASK_TYPE"])
    return response(items + spares)


def new_note(db, p, item, note):
    line = one(db, "SELECT D.SELL_DET_ID, D.SELL_DOC_ID, D.CAR_ID, S.CLIENT_ID FROM SERVICES_DETS D JOIN SERVICES S"
                   " ON S.SELL_DOC_ID = D.SELL_DOC_ID WHERE D.SELL_DET_ID = ?", (item["SELL_DET_ID"],)) or {}
    cur = db.execute("INSERT INTO CAR_NOTES (USER_ID, CAR_ID, CLIENT_ID, SELL_DOC_ID, SELL_DET_ID, SERVICE_CHECKLIST_ID,"
                     " TITLE, NOTE, ENTERED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                     (user_of(db, p).get("USER_ID", 0), line.get("CAR_ID", 0), line.get("CLIENT_ID", 0),
                      line.get("SELL_DOC_ID", 0), item["SELL_DET_ID"], item["SERVICE_CHECKLIST_ID"], item["TITLE"], note,
                      server.now().strftime("%d.%m.%Y %H:%M")))
    return cur.lastrowid


def action_saveChecklist(db, p, body):
    """CHECKED D (done), U (not done) or P (repaired) and/or READ_MEASURE_VALUE on one point.
    U and P keep CHECKLIST_NOTES on the point and as a note (success = its NOTE_ID), or with
    NOTES_TYPE TASK as a new task for the client. success 0 for an unknown point."""
    item = one(db, "SELECT * FROM SERVICE_CHECKLISTS WHERE SERVICE_CHECKLIST_ID = ?", (num(p.get("SERVICE_CHECKLIST_ID", ""), 0),))
    checked = p.get("CHECKED", "")
    if item is None or checked not in ("", "D", "U", "P"):
        return response({"success": "0", "position": text(p.get("position", "")), "CHECKED": "", "MAIL_SENT": ""})
    success = 1
    if checked:
        notes = p.get("CHECKLIST_NOTES", "") if checked in ("U", "P") else ""
        db.execute("UPDATE SERVICE_CHECKLISTS SET CHECKED = ?, NOTES = ? WHERE SERVICE_CHECKLIST_ID = ?",
                   (checked, notes, item["SERVICE_CHECKLIST_ID"]))
        if checked in ("U", "P") and p.get("NOTES_TYPE") == "TASK":
            job = one(db, "SELECT S.* FROM SERVICES S JOIN SERVICES_DETS D ON D.SELL_DOC_ID = S.SELL_DOC_ID"
                          " WHERE D.SELL_DET_ID = ?", (item["SELL_DET_ID"],))
            action_saveJob(db, {"TYPE": "NEW_TASK", "CLIENT_ID": text(job["CLIENT_ID"]), "CAR_ID": text(job["CAR_ID"]),
                                "CLIENT_COMPLAINT": item["TITLE"] + ": " + notes, "user_id": p.get("user_id", "")}, None)
        elif checked in ("U", "P"):
            success = new_note(db, p, item, notes)
    if "READ_MEASURE_VALUE" in p and item["READ_MEASURE"] == "1":  # the app's shared map may carry it along
        db.execute("UPDATE SERVICE_CHECKLISTS SET READ_MEASURE_VALUE = ? WHERE SERVICE_CHECKLIST_ID = ?",
                   (p["READ_MEASURE_VALUE"], item["SERVICE_CHECKLIST_ID"]))
    now = one(db, "SELECT CHECKED FROM SERVICE_CHECKLISTS WHERE SERVICE_CHECKLIST_ID = ?", (item["SERVICE_CHECKLIST_ID"],))
    # No mail goes out from the stand-in: MAIL_SENT is neither "Y" nor "N".
    return response({"success": text(success), "position": text(p.get("position", "")), "CHECKED": now["CHECKED"],
                     "MAIL_SENT": "-"})


CHANGE_STATUSES = ("", "C", "M", "B", "N", "S", "P", "R")


def action_changing_status(db, p, body):
    """A spare's change status; success 0 for a line that is no spare or an unknown status."""
    status = p.get("CHANGE_STATUS", "").strip()
    if status not in CHANGE_STATUSES:
        return response({"success": "0"})
    n = db.execute("UPDATE SERVICES_DETS SET CHANGE_STATUS = ? WHERE SELL_DET_ID = ? AND SERVICE_SELL_DET_ID > 0",
                   (status, num(p.get("SELL_DET_ID", ""), 0))).rowcount
    return response({"success": text(n)})


def action_getSerialNumbers(db, p, body):
    """Free serial numbers of the good, and those already on the line."""
    return response(rows(db, "SELECT SER_NR_ID, STOCK_ID, SER_NR FROM SERIAL_NUMBERS WHERE GOOD_ID = ?"
                             " AND SELL_DET_ID IN (0, ?) ORDER BY SER_NR", (num(p.get("GOOD_ID", ""), 0), num(p.get("SELL_DET_ID", ""), 0))))


def action_saveSerialNumbers(db, p, body):
    """SER_NR "5///9///": exactly the line's amount of free numbers of its good; the spare is
    then changed (C). success 0 otherwise."""
    det = one(db, "SELECT * FROM SERVICES_DETS WHERE SELL_DET_ID = ?", (num(p.get("SELL_DET_ID", ""), 0),))
    ids = [num(i) for i in p.get("SER_NR", "").split("///") if num(i, 0) > 0]
    if det is None or len(set(ids)) != round(float(det["AMOUNT"] or 0)):
        return response({"success": "0"})
    marks = ",".join("?" * len(ids))
    free = one(db, "SELECT COUNT(*) AS N FROM SERIAL_NUMBERS WHERE SER_NR_ID IN (%s) AND GOOD_ID = ? AND SELL_DET_ID IN (0, ?)"
               % marks, ids + [det["GOOD_ID"], det["SELL_DET_ID"]])["N"]
    if free != len(set(ids)):
        return response({"success": "0"})
    db.execute("UPDATE SERIAL_NUMBERS SET SELL_DET_ID = 0 WHERE SELL_DET_ID = ?", (det["SELL_DET_ID"],))
    db.execute("UPDATE SERIAL_NUMBERS SET SELL_DET_ID = ? WHERE SER_NR_ID IN (%s)" % marks, [det["SELL_DET_ID"]] + ids)
    db.execute("UPDATE SERVICES_DETS SET CHANGE_STATUS = 'C' WHERE SELL_DET_ID = ?", (det["SELL_DET_ID"],))
    return response({"success": "1"})


# ---------------------------------------------------------------- summary and signing

def action_loadSummary(db, p, body):
    job = find_job(db, p)
    if job is None:
        return {"ERROR": "1", "MESSAGE": "no such job"}
    user = user_of(db, p)
    client = one(db, "SELECT * FROM CLIENTS WHERE CLIENT_ID = ?", (job["CLIENT_ID"],)) or {}
    workers = [w[0] for w in db.execute("SELECT K.WORKER_NAME FROM SELL_DOC_WORKERS W JOIN WORKERS K ON K.WORKER_ID = W.WORKER_ID"
                                        " WHERE W.SELL_DOC_ID = ? ORDER BY K.WORKER_ID", (job["SELL_DOC_ID"],))]
    ccp = rows(db, "SELECT PERSON_ID, TRIM(PERSON_NAME || ' ' || PERSON_SURNAME) AS FULL_NAME,"
                   " CASE WHEN PERSON_ID = ? THEN 'T' ELSE 'F' END AS MAIN_PERSON FROM CLIENTS_CONTACT_PERSONS"
                   " WHERE CLIENT_ID = ? AND IN_ACTIVE = '0' ORDER BY PERSON_ID", (job["PERSON_ID"], job["CLIENT_ID"]))
    for c in ccp:
        c["PERSON_ID"] = int(c["PERSON_ID"])  # getInt
    lines = line_rows(db, job, user, False) + line_rows(db, job, user, True)
    return {"PAYER": client.get("CLIENT_NAME_PAYER", ""), "CLIENT": client.get("CLIENT_NAME", ""),
            "MANAGER": client.get("MANAGER", ""), "MANAGER_NOTES": job["MANAGER_NOTES"], "WORKER": ", ".join(workers),
            "ENTERED": job["ENTERED"], "CLIENT_COMPLAINT": job["CLIENT_COMPLAINT"],
            "CUSTOM_CONTACT_PERSON": job["CUSTOM_CONTACT_PERSON"], "CCP": ccp, "PERSON_ID": job["PNA_PERSON_ID"],
            "TASK_RATING": job["TASK_RATING"], "ALREADY_SIGNED": job["ALREADY_SIGNED"], "SELL_DETS": lines}


def action_savePNA(db, p, body):
    """Signs the job: the signature (base64 JPEG) goes to /data/signatures/SIG_<id>.png. Lines not
    completed move to a new job (IS_NEW_DOCUMENT 1 with its number and what moved)."""
    form = server.parse_form(body.text, plus=True, tilde=False)
    job = find_job(db, p)
    if job is None:
        return {"IS_NEW_DOCUMENT": "0", "error": "no_such_job"}
    if job["ALREADY_SIGNED"] == "1":
        return {"IS_NEW_DOCUMENT": "0", "error": "already_signed"}
    try:
        image = base64.b64decode(form.get("base64", ""), validate=False)
    except (binascii.Error, ValueError):
        image = b""
    if not image:
        return {"IS_NEW_DOCUMENT": "0", "error": "no_signature"}
    with open(os.path.join(server.DATA_DIR, "signatures", "SIG_%d.png" % job["SELL_DOC_ID"]), "wb") as f:
        f.write(image)
    rating = num(form.get("rating", "0"))
    person = num(p.get("person_id", "0"))
    if not one(db, "SELECT 1 FROM CLIENTS_CONTACT_PERSONS WHERE PERSON_ID = ? AND CLIENT_ID = ?", (person, job["CLIENT_ID"])):
        person = 0
    db.execute("UPDATE SERVICES SET ALREADY_SIGNED = '1', PNA_PERSON_ID = ?, TASK_RATING = ?, CUSTOM_CONTACT_PERSON = ?,"
               " CLIENT_COMPLAINT = ? WHERE SELL_DOC_ID = ?",
               (person, rating if rating in (1, 2, 3) else 0, form.get("CUSTOM_CONTACT_PERSON", ""),
                form.get("notes", job["CLIENT_COMPLAINT"]), job["SELL_DOC_ID"]))
    undone = [d for d in rows(db, "SELECT D.SELL_DET_ID, G.IS_PAKALPOJUMS, CASE WHEN EXISTS (SELECT 1 FROM SERVICE_CHECKLISTS L"
                                  " WHERE L.SELL_DET_ID = D.SELL_DET_ID) THEN '1' ELSE '0' END AS IS_CHECKLIST"
                                  " FROM SERVICES_DETS D JOIN GOODS G ON G.GOOD_ID = D.GOOD_ID WHERE D.SELL_DOC_ID = ?"
                                  " AND G.IS_PAKALPOJUMS = 'T' AND D.COMPLETION_STATUS <> 'C'", (job["SELL_DOC_ID"],))]
    if not undone:
        return {"IS_NEW_DOCUMENT": "0", "error": ""}
    new = one(db, "SELECT MAX(SELL_DOC_ID) + 1 AS N FROM SERVICES")["N"]
    db.execute("INSERT INTO SERVICES (SELL_DOC_ID, DOC_NR, CLIENT_ID, CAR_ID, PERSON_ID, DATE_START, DATE_END, TIME_START,"
               " TIME_END, DESCRIPTION, DOC_STATE_ID, TASK_TYPE, WORK_ASSIGNMENT, ENTERED, ENTERED_BY) SELECT ?, ?, CLIENT_ID,"
               " CAR_ID, PERSON_ID, DATE_START, DATE_END, TIME_START, TIME_END, DESCRIPTION, 1, 'W', WORK_ASSIGNMENT, ?, ?"
               " FROM SERVICES WHERE SELL_DOC_ID = ?", (new, "AKT-%04d" % new, server.now().strftime("%d.%m.%Y %H:%M"),
                                                         user_of(db, p).get("USER_ID", 0), job["SELL_DOC_ID"]))
    db.execute("INSERT INTO SELL_DOC_WORKERS SELECT ?, WORKER_ID FROM SELL_DOC_WORKERS WHERE SELL_DOC_ID = ?", (new, job["SELL_DOC_ID"]))
    spares = 0
    for d in undone:
        spares += db.execute("UPDATE SERVICES_DETS SET SELL_DOC_ID = ?, FROM_SELL_DOC_ID = ? WHERE SERVICE_SELL_DET_ID = ?",
                             (new, job["SELL_DOC_ID"], d["SELL_DET_ID"])).rowcount
        db.execute("UPDATE SERVICES_DETS SET SELL_DOC_ID = ?, FROM_SELL_DOC_ID = ? WHERE SELL_DET_ID = ?",
                   (new, job["SELL_DOC_ID"], d["SELL_DET_ID"]))
    maintenance = sum(1 for d in undone if d["IS_CHECKLIST"] == "1")
    return {"IS_NEW_DOCUMENT": "1", "error": "", "NEW_DOC_NR": "AKT-%04d" % new, "MAINTENANCE": text(maintenance),
            "SERVICE": text(len(undone) - maintenance), "SPARE_PARTS": text(spares)}


# ---------------------------------------------------------------- files and notes

_other_saveTaskFile = server.ACTIONS.get("saveTaskFile")


def action_saveTaskFile(db, p, body):
    """An uploaded picture (form field base64) of a TASK_QUEUE task or a CAR_NOTES note: stored
    under /data/files/<type>/ and in FILES. Other types go to the module loaded before this one."""
    kind = "".join(c for c in p.get("type", "") if c.isalnum() or c == "_")
    if kind not in ("TASK_QUEUE", "CAR_NOTES") and _other_saveTaskFile:
        return _other_saveTaskFile(db, p, body)
    ident = num(p.get("ID", "0"))
    try:
        image = base64.b64decode(body.get("base64", ""), validate=False)
    except (binascii.Error, ValueError):
        image = b""
    if not kind or ident == 0 or not image:
        return {"ERROR": "1", "MESSAGE": "nothing to store"}
    cur = db.execute("INSERT INTO FILES (TYPE, DOCUMENT_ID, FILE_PATH, USER_ID, ENTERED) VALUES (?, ?, '', ?, ?)",
                     (kind, ident, user_of(db, p).get("USER_ID", 0), server.now().isoformat(" ")))
    rel = "%s/%d_%d.png" % (kind, ident, cur.lastrowid)
    os.makedirs(os.path.join(server.DATA_DIR, "files", kind), exist_ok=True)
    with open(os.path.join(server.DATA_DIR, "files", rel), "wb") as f:
        f.write(image)
    db.execute("UPDATE FILES SET FILE_PATH = ? WHERE FILE_DOCUMENT_ID = ?", (rel, cur.lastrowid))
    return {"http": rel, "FILE_DOCUMENT_ID": cur.lastrowid}


def action_saveNote(db, p, body):
    """New note (NOTE_ID <= 0, success = its id) or an edit of one (success 1). success 0 for an
    empty note or an unknown NOTE_ID."""
    note = p.get("NOTE", "").strip()
    nid = num(p.get("NOTE_ID", "0"))
    if not note:
        return response({"success": "0"})
    if nid > 0:
        n = db.execute("UPDATE CAR_NOTES SET NOTE = ? WHERE NOTE_ID = ?", (note, nid)).rowcount
        return response({"success": "1" if n else "0"})
    sid = num(p.get("SELL_DOC_ID", "0"), 0)
    job = one(db, "SELECT * FROM SERVICES WHERE SELL_DOC_ID = ?", (sid,)) or {}
    car, client = num(p.get("CAR_ID", ""), 0) or job.get("CAR_ID", 0), num(p.get("CLIENT_ID", ""), 0) or job.get("CLIENT_ID", 0)
    cur = db.execute("INSERT INTO CAR_NOTES (USER_ID, CAR_ID, CLIENT_ID, SELL_DOC_ID, SELL_DET_ID, SERVICE_CHECKLIST_ID, NOTE,"
                     " ENTERED) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                     (user_of(db, p).get("USER_ID", 0), car, client, sid, num(p.get("SELL_DET_ID", ""), 0),
                      num(p.get("SERVICE_CHECKLIST_ID", ""), 0), note, server.now().strftime("%d.%m.%Y %H:%M")))
    return response({"success": text(cur.lastrowid)})
