-- Service module data. Job states are work types too: A active, W waiting (paused job),
-- P paused line, C completed; their colours colour the jobs and lines.
INSERT INTO WORK_TYPES VALUES ('A', 'Active', '#A5D6A7'), ('W', 'Waiting', '#FFF59D'),
                              ('P', 'Paused', '#FFE082'), ('C', 'Completed', '#CFD8DC');
UPDATE SERVICES SET ENTERED = '10.01.2025 08:00', ENTERED_BY = 12;
-- 603 is the maintenance line with a checklist; 605 a spare of it, to be changed.
INSERT INTO SERVICES_DETS (SELL_DET_ID, SELL_DOC_ID, GOOD_ID, AMOUNT, CAR_ID, SERVICE_SELL_DET_ID, CHANGE_STATUS)
 VALUES (605, 502, 1003, '2', 303, 603, 'M');
-- A task (TASK_QUEUE_ID > 0) for janis.
INSERT INTO SERVICES (SELL_DOC_ID, DOC_NR, CLIENT_ID, CAR_ID, TASK_QUEUE_ID, DATE_START, DATE_END, TIME_START, TIME_END,
                      DESCRIPTION, CLIENT_COMPLAINT, DOC_STATE_ID, TASK_TYPE, ENTERED, ENTERED_BY)
 VALUES (504, '', 102, 303, 1, '16.01.2025', '16.01.2025', '08:00', '09:00', 'Bring brake pads', 'Call before', 1, 'REM',
         '10.01.2025 09:00', 12);
INSERT INTO SELL_DOC_WORKERS VALUES (504, 1);
INSERT INTO SERIAL_NUMBERS VALUES (1, 1006, 7, 'TRW-0001', 0), (2, 1006, 7, 'TRW-0002', 0), (3, 1003, 6, 'MOT-5550', 0),
 (4, 1003, 6, 'MOT-5551', 0);
-- A job of janis with no lines yet (client without coordinates).
INSERT INTO SERVICES (SELL_DOC_ID, DOC_NR, CLIENT_ID, CAR_ID, DATE_START, DATE_END, TIME_START, TIME_END, DESCRIPTION,
                      DOC_STATE_ID, TASK_TYPE, ENTERED, ENTERED_BY)
 VALUES (509, 'AKT-0509', 103, 304, '20.01.2025', '20.01.2025', '14:00', '15:00', 'Tyre change', 1, 'REM', '12.01.2025 10:00', 12);
INSERT INTO SELL_DOC_WORKERS VALUES (509, 1);
