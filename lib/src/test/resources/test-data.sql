-- Test seed: load after schema.sql into a fresh database as a superuser.
DO $$
BEGIN
  IF EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'tester') THEN
    ALTER ROLE tester LOGIN PASSWORD 'tester';
    GRANT koguja_user TO tester;
  ELSE
    CREATE ROLE tester LOGIN PASSWORD 'tester' IN ROLE koguja_user;
  END IF;
END
$$;

INSERT INTO congregation(id, name) VALUES (1, 'Metsa'), (2, 'Järve'), (3, 'Mäe');
INSERT INTO groups(id, name) VALUES (1, 'Youth'), (2, 'Seniors');
INSERT INTO attribute(id, name) VALUES (1, 'Choir'), (2, 'Volunteer'), (3, 'Board');
INSERT INTO donation_type(id, name) VALUES (1, 'Member fee'), (2, 'Gift');
INSERT INTO event_type(id, name) VALUES (1, 'Baptism'), (2, 'Confirmation'), (3, 'Wedding');

INSERT INTO person(id, firstname, lastname, maidenname, code, sex, birthdate, deathdate, marital_status, comment) VALUES
  (1, 'Toomas', 'Tamm', NULL, '37005120001', 0, '1970-05-12', NULL, 2, 'organist'),
  (2, 'Mari', 'Tamm', 'Kask', '47203030002', 1, '1972-03-03', NULL, 2, NULL),
  (3, 'Jaan', 'Tamm', NULL, '50507150003', 0, '2005-07-15', NULL, 1, NULL),
  (4, 'Peeter', 'Kask', NULL, '34011300004', 0, '1940-11-30', '2020-02-02', 2, NULL),
  (5, 'Liis', 'Kask', NULL, '48012240005', 1, '1980-12-24', NULL, 1, NULL),
  (6, 'Ants', 'Mets', NULL, '39009090006', 0, '1990-09-09', NULL, 1, NULL),
  (7, 'Kati', 'Mets', NULL, '49502140007', 1, '1995-02-14', NULL, 1, 'choir leader');

INSERT INTO users(id, username, person_id) VALUES (1, 'tester', 1);
INSERT INTO congregation_access(congregation_id, person_id, permission) VALUES (1, 1, 2), (2, 1, 0), (1, 2, 1);

INSERT INTO membership(id, person_id, congregation_id, start_date, end_date) VALUES
  (1, 1, 1, '2000-01-01', NULL),
  (2, 2, 1, '2000-01-01', NULL),
  (3, 3, 1, '2005-08-01', NULL),
  (4, 4, 2, '1960-01-01', NULL),
  (5, 5, 1, '2010-01-01', '2023-06-30'),
  (6, 5, 2, '2023-06-30', NULL),
  (7, 6, 3, '2015-01-01', NULL),
  (8, 7, 1, '2018-01-01', NULL);

INSERT INTO address(id, county, country, city, street, house, postcode, phone, comment) VALUES
  (1, 'Tartumaa', 'Eesti', 'Tartu', 'Kase', '5', '50101', '555 0101', NULL),
  (2, 'Harjumaa', 'Eesti', 'Tallinn', 'Mere', '12', '10111', NULL, NULL),
  (3, 'Tartumaa', 'Eesti', 'Elva', 'Vana', '1', '61501', NULL, 'old');
INSERT INTO person_address(id, person_id, address_id, valid_from, valid_to) VALUES
  (1, 1, 1, '2011-01-01', NULL),
  (2, 2, 1, '2011-01-01', NULL),
  (3, 3, 1, '2011-01-01', NULL),
  (4, 5, 2, '2023-07-01', NULL),
  (5, 1, 3, '1995-01-01', '2010-12-31');

INSERT INTO person_attribute(person_id, attribute_id, congregation_id) VALUES (1, 1, 1), (1, 3, 1), (2, 1, 1), (7, 2, 1);
INSERT INTO person_group(person_id, group_id) VALUES (3, 1), (4, 2);

INSERT INTO relation(id, person_id, related_person_id, relation_type) VALUES
  (1, 3, 1, 'father'), (2, 3, 2, 'mother'), (3, 1, 2, 'partner'), (4, 2, 4, 'father'), (5, 1, 5, 'cousin');

INSERT INTO event(id, type_id, state, event_date, congregation_id) VALUES
  (1, 2, 'done', '2021-06-06', 1), (2, 3, 'done', '1995-08-19', 1);
INSERT INTO event_person(event_id, person_id) VALUES (1, 3), (2, 1), (2, 2);

INSERT INTO donation(id, person_id, congregation_id, donation_type_id, amount, donation_date) VALUES
  (1, 1, 1, 1, 50, date_trunc('year', current_date)::date),
  (2, 1, 1, 2, 20, date_trunc('year', current_date)::date),
  (3, 2, 1, 1, 30, date_trunc('year', current_date)::date),
  (4, 1, 1, 1, 40, (date_trunc('year', current_date) - interval '6 months')::date),
  (5, 5, 2, 1, 25, (date_trunc('year', current_date) - interval '6 months')::date);

DO $$
BEGIN
  PERFORM setval(pg_get_serial_sequence(t, 'id'), 100) FROM unnest(ARRAY['congregation', 'groups', 'attribute',
    'donation_type', 'event_type', 'person', 'users', 'membership', 'address', 'person_address', 'relation', 'event',
    'donation']) t;
END
$$;
