-- Demo data of the stand-in server: one company, two users, a small service workshop.
-- Users (username / password): janis / janis123 (technician), anna / anna123 (admin).

INSERT INTO COMPANY VALUES (1, 'SIA Norgate Demo', '1001');

INSERT INTO USERS (USER_ID, COMPANY_ID, USERNAME, PASSWORD, FULL_NAME, TRADER_TYPE, ANDROID_MENU, ADMIN,
                   USER_STOCK_ID, LOCATION_ID, IGNORE_GPS, CAN_EDIT_GOODS, BATCH_NUMBER, CAN_CHANGE_LOCATIONS,
                   DEFAULT_CLIENT_ID, PLUGIN_GOOD_STOCK_AMOUNT, IS_LUNCH_TIME, ACTIVATE_AFTER, LUNCH_LENGTH) VALUES
 (11, 1, 'janis', 'janis123', 'Jānis Bērziņš', 'Service technician',
  '{"service":"1","clients":"1","cars":"1","goods":"1","stock":"1","movement":"1","orders":"1","sell_documents":"1","buy_documents":"1"}',
  0, 2, 1, '0', '0', '0', '0', 0, '0', 'T', '12:00', '00:30'),
 (12, 1, 'anna', 'anna123', 'Anna Ozola', 'Administrator',
  '{"service":"1","clients":"1","cars":"1","goods":"1","stock":"1","movement":"1","orders":"1","sell_documents":"1","buy_documents":"1"}',
  1, 1, 1, '1', '1', '0', '1', 101, '1', 'F', '00:00', '00:00');

INSERT INTO APP_VERSIONS VALUES ('lv.bravinia.norgate.norgatebasic', '1.0', '2024-01-15');

INSERT INTO LOCATIONS VALUES (1, 'Rīga'), (2, 'Jelgava');
INSERT INTO STOCKS VALUES (1, 'Central warehouse'), (2, 'Van JB-1042'), (3, 'Van AO-2077');
INSERT INTO PVN_VALUE VALUES (1, '21'), (2, '12'), (3, '0');
INSERT INTO MEASURES VALUES (1, 'pcs'), (2, 'h'), (3, 'l'), (4, 'set');

INSERT INTO DOC_TYPES VALUES
 ('RK', 'invoice', '0', 'Rēķins', 'Invoice', '1', 'SELL', 1),
 ('PPR', 'waybill', '0', 'Pavadzīme', 'Waybill', '0', 'SELL', 1),
 ('AKT', 'act', '1', 'Darbu akts', 'Work act', '0', 'SELL', 1),
 ('KOR', 'correction', '0', 'Korekcija', 'Correction', '0', 'SELL', 0);
INSERT INTO DOC_PAY_TYPES VALUES
 ('CASH', 'cash', '0', 'Skaidrā naudā', 'Cash', '1'),
 ('CARD', 'card', '0', 'Ar karti', 'Card', '0'),
 ('BANK', 'transfer', '0', 'Pārskaitījums', 'Bank transfer', '0');
INSERT INTO WORK_TYPES VALUES ('REM', 'Repair', '#FBC599'), ('APK', 'Maintenance', '#9FD3F5'), ('UZS', 'Installation', '#B7E4A1');
INSERT INTO WORKERS VALUES (1, 'Jānis Bērziņš', 11), (2, 'Anna Ozola', 12), (3, 'Pēteris Kalniņš', NULL);
INSERT INTO ORDER_STATUS VALUES (1, 'New'), (2, 'In progress'), (3, 'Delivered'), (4, 'Cancelled');
INSERT INTO DOC_STATES VALUES (1, 'NEW', 'New', 0), (2, 'WRK', 'In progress', 0), (3, 'DONE', 'Done', 0);

INSERT INTO CLIENTS VALUES
 (101, 'K-0101', 'SIA Auto Serviss', 'info@autoserviss.lv', '+37120000101', '40003000101', 'Brīvības iela 101, Rīga',
  'SIA Auto Serviss', 'Anna Ozola', '+37120000012', '56.9600,24.1300', 'Workshop Brīvības', 1, '21'),
 (102, 'K-0102', 'ZS Ozoli', 'ozoli@ozoli.lv', '+37120000102', '40003000102', 'Ozolu ceļš 2, Jelgava',
  'ZS Ozoli', 'Jānis Bērziņš', '+37120000011', '56.6500,23.7200', 'Farm', 2, '21'),
 (103, 'K-0103', 'Jānis Liepa', '', '+37120000103', '', 'Liepu iela 3, Rīga', '', 'Anna Ozola', '+37120000012', '', '', 1, '21');

INSERT INTO CLIENTS_CONTACT_PERSONS VALUES
 (201, 101, 'Māris', 'Egle', '+37120000201', '0'),
 (202, 101, 'Ilze', 'Kārkliņa', '+37120000202', '0'),
 (203, 102, 'Guntis', 'Ozols', '+37120000203', '0');

INSERT INTO CARS (CAR_ID, CAR_CLIENT_ID, CAR_USER_ID, PERSON_ID, CAR_MARKA, CAR_MODELIS, CAR_NR, CAR_SASIJAS_NR, CAR_NOTES,
                  ENGINE_VOLUME, ENGINE_POWER, CAR_KARBA, CAR_MOTORS, REGULAR_SERVICE, TYPE_NAME, PHYSICAL_LOCATION,
                  CHECKLIST, REG_DATE, IS_ACTIVE, KASKO_DATE, OCTA_DATE, SURVEY_DATE, CHANGE_FILTERS, CLASS_ID) VALUES
 (301, 101, 11, 201, 'Volkswagen', 'Transporter', 'AB-1234', 'WV1ZZZ7HZ8H000301', 'Left mirror cracked',
  '2.0', '110', 'Manual', 'Diesel', '15000 km', 'Van', 'Bay 1', 'Standard', '12.03.2018', '1', '01.06.2026', '01.06.2026', '15.09.2026', '15000', 1),
 (302, 101, 11, 202, 'Ford', 'Transit', 'CD-5678', 'WF0XXXTTGX0000302', '',
  '2.2', '92', 'Manual', 'Diesel', '20000 km', 'Van', 'Bay 2', 'Standard', '05.07.2019', '1', '', '01.02.2026', '10.10.2026', '20000', 1),
 (303, 102, 12, 203, 'John Deere', '6155R', 'T-9012', 'JD6155R000000303', 'Hydraulics checked 2024',
  '6.8', '114', 'AutoPowr', 'Diesel', '500 h', 'Tractor', 'Farm yard', 'Tractor', '20.04.2020', '1', '', '', '', '', 2),
 (304, 103, 12, 0, 'Toyota', 'Corolla', 'EF-3456', 'SB1KZ3JE10E000304', '',
  '1.8', '90', 'Automatic', 'Hybrid', '15000 km', 'Car', '', 'Standard', '30.08.2021', '1', '01.08.2026', '01.08.2026', '30.08.2026', '15000', 1);

INSERT INTO CATEGORIES VALUES (1, 'Spare parts'), (2, 'Services');
INSERT INTO GROUPS VALUES (11, 'Filters', 1), (12, 'Oils', 1), (13, 'Brakes', 1), (21, 'Work', 2);
INSERT INTO SUBGROUPS VALUES (111, 'Oil filters', 11), (112, 'Air filters', 11), (121, 'Engine oils', 12),
                             (131, 'Brake pads', 13), (211, 'Labour', 21);

INSERT INTO GOODS (GOOD_ID, SUBGROUP_ID, NAME, NAME2, CODE1, CODE2, OUR_PRICE, OUR_PRICE_CURRENCY, PVN_ID, PRICE_TYPE,
                   GOOD_SELL_PRICE, PROFIT_PERCENT, MEASURE_ID, BARCODE, SUPPLIER1, MANUFACTURER, IS_PAKALPOJUMS,
                   IS_AKCIJA, ACTION_PERCENT, ACTION_PRICE, ACTION_START, ACTION_END, NFC) VALUES
 (1001, 111, 'Oil filter W712', 'Eļļas filtrs W712', 'MF-W712', '', '4.10', '4.10', 1, 'radio_price_type_c', '7.50', '82.93', 1, '4011558742003', 'Inter Cars', 'Mann', 'F', '0', '0', '0', '', '', ''),
 (1002, 112, 'Air filter C30', 'Gaisa filtrs C30', 'MF-C30', '', '9.20', '9.20', 1, 'radio_price_type_c', '15.90', '72.83', 1, '4011558031008', 'Inter Cars', 'Mann', 'F', '0', '0', '0', '', '', ''),
 (1003, 121, 'Engine oil 5W-30', 'Motoreļļa 5W-30', 'OIL-5W30', '', '6.00', '6.00', 1, 'radio_price_type_p', '10.80', '80.00', 3, '8000000000031', 'Motul LV', 'Motul', 'F', '0', '0', '0', '', '', ''),
 (1004, 211, 'Labour hour', 'Darba stunda', 'WORK-H', '', '0.00', '0.00', 1, 'radio_price_type_c', '35.00', '0', 2, '', '', '', 'T', '0', '0', '0', '', '', ''),
 (1005, 211, 'Diagnostics', 'Diagnostika', 'WORK-DIAG', '', '0.00', '0.00', 1, 'radio_price_type_c', '25.00', '0', 1, '', '', '', 'T', '0', '0', '0', '', '', ''),
 (1006, 131, 'Brake pads front set', 'Bremžu kluči priekšā', 'BP-F01', 'TRW-GDB1', '22.00', '22.00', 1, 'radio_price_type_c', '39.00', '77.27', 4, '3322937000066', 'Inter Cars', 'TRW', 'F', '1', '10', '35.10', '01.01.2024', '31.12.2035', '04A1B2C3');

INSERT INTO STOCK (STOCK_ID, STOCK_NR, GOOD_ID, AMOUNT) VALUES
 (1, 1, 1001, '40'), (2, 1, 1002, '25'), (3, 1, 1003, '120'), (4, 1, 1006, '12'),
 (5, 2, 1001, '4'), (6, 2, 1003, '15'), (7, 2, 1006, '2'),
 (8, 3, 1002, '3'), (9, 3, 1003, '8');

INSERT INTO CARS_SPARE_PARTS VALUES
 (1, 301, 1001, '1', 'Every service', '1'),
 (2, 301, 1002, '1', '', '1'),
 (3, 301, 1003, '6', '6 l with filter', '1'),
 (4, 304, 1006, '1', 'Check at 40000 km', '0');

INSERT INTO CLIENT_SERVICE_SCHEDULE VALUES
 (1, 101, 3, 15, 1, 1005, 'Standard', '02:00'),
 (2, 101, 9, 15, 1, 1005, 'Standard', '02:00'),
 (3, 102, 4, 1, 2, 1004, 'Tractor', '04:00');

-- Service jobs (fixed dates).
INSERT INTO SERVICES (SELL_DOC_ID, DOC_NR, CLIENT_ID, CAR_ID, PERSON_ID, DATE_START, DATE_END, TIME_START, TIME_END,
                      DESCRIPTION, CLIENT_COMPLAINT, DOC_STATE_ID, TASK_TYPE, ALREADY_SIGNED, WORK_ASSIGNMENT,
                      LATITUDE, LONGITUDE, WORK_PERIOD) VALUES
 (501, 'AKT-0501', 101, 301, 201, '15.01.2025', '15.01.2025', '09:00', '11:00',
  'Scheduled maintenance', 'Noise from the front left wheel', 2, 'APK', '0', 'Change oil and filters, check brakes', '', '', '2h'),
 (502, 'AKT-0502', 102, 303, 203, '15.01.2025', '16.01.2025', '13:00', '12:00',
  'Hydraulics leak', 'Oil under the tractor', 1, 'REM', '0', 'Find and fix the leak', '56.6510', '23.7230', '1d'),
 (503, 'AKT-0503', 103, 304, 0, '16.01.2025', '16.01.2025', '10:00', '10:30',
  'Diagnostics', 'Check engine light', 1, 'REM', '0', '', '', '', '30min');
INSERT INTO SELL_DOC_WORKERS VALUES (501, 1), (502, 1), (502, 2), (503, 2);

INSERT INTO SERVICES_DETS (SELL_DET_ID, SELL_DOC_ID, GOOD_ID, AMOUNT, CAR_ID, WORK_START, WORK_END, FACILITY,
                           COMPLETION_STATUS, SELL_DET_NOTES, PHYSICAL_LOCATION) VALUES
 (601, 501, 1004, '2', 301, '15.01.2025 09:00', '15.01.2025 11:00', 'Bay 1', '', 'Oil change and filters', 'Bay 1'),
 (602, 501, 1001, '1', 301, '', '', '', '', '', ''),
 (603, 502, 1005, '1', 303, '15.01.2025 13:00', '16.01.2025 12:00', 'Farm yard', '', '', 'Farm yard'),
 (604, 503, 1005, '1', 304, '16.01.2025 10:00', '16.01.2025 10:30', 'Bay 2', '', '', 'Bay 2');

INSERT INTO SERVICES_TIMES VALUES
 (701, 601, 11, 11, 1, '15.01.2025 09:05:00', '15.01.2025 10:35:30', 'T'),
 (702, 603, 12, 12, 2, '15.01.2025 13:10:00', '', 'F');

INSERT INTO SERVICE_CHECKLISTS VALUES
 (801, 0, 'Engine', 303, 603, 1, '0', '', '', '1', '', '1', '0', '0'),
 (802, 801, 'Oil level', 303, 603, 2, '1', '', '', '0', '', '1.1', '0', '0'),
 (803, 801, 'Hydraulic hoses', 303, 603, 3, '0', '', '', '0', '', '1.2', '1', '0'),
 (804, 0, 'Summary', 303, 603, 4, '0', '', '', '0', '', '2', '0', '1');

INSERT INTO CAR_NOTES VALUES
 (901, 11, 301, 101, 0, 0, 0, 0, 'Mirror', 'Left mirror cracked, client informed', '10.01.2025 14:20'),
 (902, 12, 303, 102, 502, 603, 803, 0, 'Hose', 'Rear hydraulic hose worn', '15.01.2025 15:00');
