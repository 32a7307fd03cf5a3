-- Clients and cars: the cars' gearbox / engine / class in the app's codes (caredit's spinners:
-- CAR_KARBA C/M/A, CAR_MOTORS C/B/D/H/G, CLASS_ID 0/4/3/6/5), their NFC tags and barcodes, a
-- picture of note 901 and a maintenance job of car 304 for today (worker Anna).
UPDATE CARS SET CAR_KARBA = 'M', CAR_MOTORS = 'D', CLASS_ID = 3, NFC = '04A1B2C3D4', BARCODE = '300301' WHERE CAR_ID = 301;
UPDATE CARS SET CAR_KARBA = 'M', CAR_MOTORS = 'D', CLASS_ID = 3, NFC = '04E5F60718', BARCODE = '300302' WHERE CAR_ID = 302;
UPDATE CARS SET CAR_KARBA = 'A', CAR_MOTORS = 'D', CLASS_ID = 6, BARCODE = '300303' WHERE CAR_ID = 303;
UPDATE CARS SET CAR_KARBA = 'A', CAR_MOTORS = 'H', CLASS_ID = 4, NFC = '1250992984', BARCODE = '300304' WHERE CAR_ID = 304;

INSERT INTO FILES (FILE_DOCUMENT_ID, TYPE, DOCUMENT_ID, FILE_PATH, USER_ID, ENTERED) VALUES
 (981, 'CAR_NOTES', 901, 'notes/901-mirror.png', 11, '10.01.2025 14:25');

INSERT INTO SERVICES (SELL_DOC_ID, DOC_NR, CLIENT_ID, CAR_ID, PERSON_ID, DATE_START, DATE_END, TIME_START, TIME_END,
                      DESCRIPTION, CLIENT_COMPLAINT, DOC_STATE_ID, TASK_TYPE, WORK_ASSIGNMENT) VALUES
 (581, 'AKT-0581', 103, 304, 0, strftime('%d.%m.%Y', 'now', 'localtime'), strftime('%d.%m.%Y', 'now', 'localtime'),
  '08:00', '09:00', 'Oil change', '', 1, 'APK', 'Change the oil and the oil filter');
INSERT INTO SELL_DOC_WORKERS VALUES (581, 2);
INSERT INTO SERVICES_DETS (SELL_DET_ID, SELL_DOC_ID, GOOD_ID, AMOUNT, CAR_ID) VALUES (681, 581, 1003, '4', 304);
