-- Congregation register schema (PostgreSQL 15). Load into an empty database as a superuser.
-- A login is a role IN ROLE koguja_user; users maps it to a person.

-- Group role
DO $$
BEGIN
  IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'koguja_user') THEN
    CREATE ROLE koguja_user NOLOGIN;
  END IF;
END
$$;

-- Reference tables
CREATE TABLE congregation (id serial PRIMARY KEY, name text NOT NULL);
CREATE TABLE groups (id serial PRIMARY KEY, name text NOT NULL);
CREATE TABLE attribute (id serial PRIMARY KEY, name text NOT NULL);
CREATE TABLE donation_type (id serial PRIMARY KEY, name text NOT NULL);
CREATE TABLE event_type (id serial PRIMARY KEY, name text NOT NULL);

-- Persons and their history
CREATE TABLE person (
  id serial PRIMARY KEY,
  firstname text,
  lastname text,
  maidenname text,
  code text,
  sex integer,
  birthplace text,
  birthdate date,
  birthdate_fuzzy_end date,
  deathdate date,
  deathdate_fuzzy_end date,
  membercard text,
  marital_status integer,
  profession text,
  "e-mail" text,
  link text,
  phone text,
  nationality_id integer,
  religion_id integer,
  citizenship_id integer,
  comment text,
  book text,
  page text,
  modified_comment text,
  modified_on timestamp NOT NULL DEFAULT now(),
  modified_by text NOT NULL DEFAULT current_user,
  deleted boolean NOT NULL DEFAULT false
);
CREATE TABLE person_history (LIKE person);
ALTER TABLE person_history RENAME COLUMN id TO person_id;
ALTER TABLE person_history ADD COLUMN id serial PRIMARY KEY;

CREATE FUNCTION person_touch() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
  IF TG_OP = 'UPDATE' THEN
    INSERT INTO person_history SELECT OLD.*;
  END IF;
  NEW.modified_on := now();
  NEW.modified_by := current_user;
  RETURN NEW;
END
$$;
CREATE TRIGGER person_touch BEFORE INSERT OR UPDATE ON person FOR EACH ROW EXECUTE FUNCTION person_touch();

-- Users, access and membership
CREATE TABLE users (id serial PRIMARY KEY, username text NOT NULL UNIQUE, person_id integer REFERENCES person);
CREATE TABLE congregation_access (
  congregation_id integer NOT NULL REFERENCES congregation,
  person_id integer NOT NULL REFERENCES person,
  permission integer NOT NULL,
  PRIMARY KEY (congregation_id, person_id)
);
CREATE TABLE membership (
  id serial PRIMARY KEY,
  person_id integer NOT NULL REFERENCES person,
  congregation_id integer NOT NULL REFERENCES congregation,
  start_date date,
  end_date date
);
CREATE TABLE full_member (
  person_id integer NOT NULL REFERENCES person,
  congregation_id integer NOT NULL REFERENCES congregation,
  year integer NOT NULL,
  PRIMARY KEY (person_id, congregation_id, year)
);

-- Addresses
CREATE TABLE address (
  id serial PRIMARY KEY,
  county text, country text, city text, street text, house text, postcode text, phone text, comment text
);
CREATE TABLE person_address (
  id serial PRIMARY KEY,
  person_id integer NOT NULL REFERENCES person,
  address_id integer NOT NULL REFERENCES address ON DELETE CASCADE,
  valid_from date,
  valid_to date
);

-- Attributes, groups, relations, events, donations
CREATE TABLE person_attribute (
  person_id integer NOT NULL REFERENCES person,
  attribute_id integer NOT NULL REFERENCES attribute,
  congregation_id integer,
  PRIMARY KEY (person_id, attribute_id)
);
CREATE TABLE person_group (
  person_id integer NOT NULL REFERENCES person,
  group_id integer NOT NULL REFERENCES groups,
  PRIMARY KEY (person_id, group_id)
);
CREATE TABLE relation (
  id serial PRIMARY KEY,
  person_id integer NOT NULL REFERENCES person,
  related_person_id integer NOT NULL REFERENCES person,
  relation_type text NOT NULL
);
CREATE TABLE event (
  id serial PRIMARY KEY,
  type_id integer NOT NULL REFERENCES event_type,
  state text,
  event_date date,
  event_date_fuzzy_end date,
  congregation_id integer REFERENCES congregation
);
CREATE TABLE event_person (
  event_id integer NOT NULL REFERENCES event ON DELETE CASCADE,
  person_id integer NOT NULL REFERENCES person,
  PRIMARY KEY (event_id, person_id)
);
CREATE TABLE donation (
  id serial PRIMARY KEY,
  person_id integer NOT NULL REFERENCES person,
  congregation_id integer REFERENCES congregation,
  donation_type_id integer REFERENCES donation_type,
  amount numeric(12,2) NOT NULL,
  donation_date date NOT NULL
);

-- Current user and access
CREATE FUNCTION f_my_person_id() RETURNS integer LANGUAGE sql STABLE AS $$
  SELECT person_id FROM users WHERE username = current_user
$$;

CREATE FUNCTION f_my_congregations(p_level integer) RETURNS TABLE(id integer, name text) LANGUAGE sql STABLE AS $$
  SELECT c.id, c.name FROM congregation c
  JOIN congregation_access a ON a.congregation_id = c.id
  WHERE a.person_id = f_my_person_id() AND a.permission >= p_level
$$;

CREATE VIEW v_persons AS SELECT * FROM person WHERE NOT deleted;

CREATE VIEW v_my_persons AS
  SELECT p.* FROM person p
  WHERE NOT p.deleted
    AND (p.id = f_my_person_id()
      OR EXISTS (SELECT 1 FROM membership m
                 JOIN congregation_access a ON a.congregation_id = m.congregation_id
                 WHERE m.person_id = p.id AND a.person_id = f_my_person_id() AND a.permission >= 0));

CREATE VIEW v_my_users AS
  SELECT id, username, person_id FROM users
  WHERE username = current_user OR person_id IN (SELECT id FROM v_my_persons);

CREATE VIEW v_my_persons_history AS
  SELECT h.* FROM person_history h WHERE h.person_id IN (SELECT id FROM v_my_persons);

CREATE VIEW v_cong_person_access AS
  SELECT k.congregation_id, c.name AS congregation_name, k.person_id,
         coalesce(a.permission >= 0, false) AS read_access,
         coalesce(a.permission >= 1, false) AS write_access,
         coalesce(a.permission >= 2, false) AS admin_access
  FROM (SELECT congregation_id, person_id FROM congregation_access
        UNION
        SELECT congregation_id, person_id FROM membership WHERE end_date IS NULL OR end_date > current_date) k
  JOIN congregation c ON c.id = k.congregation_id
  LEFT JOIN congregation_access a ON a.congregation_id = k.congregation_id AND a.person_id = k.person_id;

CREATE FUNCTION set_cong_person(p_congregation integer, p_person integer, p_permission integer) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE n integer;
BEGIN
  IF p_permission IS NULL THEN
    DELETE FROM congregation_access WHERE congregation_id = p_congregation AND person_id = p_person;
  ELSE
    INSERT INTO congregation_access(congregation_id, person_id, permission) VALUES (p_congregation, p_person, p_permission)
    ON CONFLICT (congregation_id, person_id) DO UPDATE SET permission = EXCLUDED.permission;
  END IF;
  GET DIAGNOSTICS n = ROW_COUNT;
  RETURN n;
END
$$;

-- Person records
CREATE FUNCTION create_person(p_congregation integer, p_firstname text, p_lastname text, p_maidenname text, p_code text,
  p_sex integer, p_birthplace text, p_birthdate date, p_birthdate_fuzzy_end date, p_deathdate date, p_deathdate_fuzzy_end date,
  p_membercard text, p_marital_status integer, p_profession text, p_email text, p_link text, p_phone text,
  p_nationality_id integer, p_religion_id integer, p_comment text, p_book text, p_page text, p_modified_comment text)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE v_id integer;
BEGIN
  INSERT INTO person(firstname, lastname, maidenname, code, sex, birthplace, birthdate, birthdate_fuzzy_end, deathdate,
    deathdate_fuzzy_end, membercard, marital_status, profession, "e-mail", link, phone, nationality_id, religion_id,
    comment, book, page, modified_comment)
  VALUES (p_firstname, p_lastname, p_maidenname, p_code, p_sex, p_birthplace, p_birthdate, p_birthdate_fuzzy_end, p_deathdate,
    p_deathdate_fuzzy_end, p_membercard, p_marital_status, p_profession, p_email, p_link, p_phone, p_nationality_id, p_religion_id,
    p_comment, p_book, p_page, p_modified_comment)
  RETURNING id INTO v_id;
  IF p_congregation IS NOT NULL THEN
    INSERT INTO membership(person_id, congregation_id, start_date) VALUES (v_id, p_congregation, current_date);
  END IF;
  RETURN v_id;
END
$$;

CREATE FUNCTION modify_person(p_id integer, p_congregation integer, p_firstname text, p_lastname text, p_maidenname text, p_code text,
  p_sex integer, p_birthplace text, p_birthdate date, p_birthdate_fuzzy_end date, p_deathdate date, p_deathdate_fuzzy_end date,
  p_membercard text, p_marital_status integer, p_profession text, p_email text, p_link text, p_phone text,
  p_nationality_id integer, p_religion_id integer, p_comment text, p_book text, p_page text, p_address_id integer,
  p_modified_comment text)
RETURNS integer LANGUAGE sql AS $$
  UPDATE person SET firstname = p_firstname, lastname = p_lastname, maidenname = p_maidenname, code = p_code, sex = p_sex,
    birthplace = p_birthplace, birthdate = p_birthdate, birthdate_fuzzy_end = p_birthdate_fuzzy_end, deathdate = p_deathdate,
    deathdate_fuzzy_end = p_deathdate_fuzzy_end, membercard = p_membercard, marital_status = p_marital_status,
    profession = p_profession, "e-mail" = p_email, link = p_link, phone = p_phone, nationality_id = p_nationality_id,
    religion_id = p_religion_id, comment = p_comment, book = p_book, page = p_page, modified_comment = p_modified_comment
  WHERE id = p_id
  RETURNING id
$$;

CREATE FUNCTION delete_person(p_person integer, p_congregation integer) RETURNS void LANGUAGE sql AS $$
  UPDATE membership SET end_date = current_date
  WHERE person_id = p_person AND congregation_id = p_congregation AND (end_date IS NULL OR end_date > current_date);
  UPDATE person SET deleted = true
  WHERE id = p_person AND NOT EXISTS (SELECT 1 FROM membership m
    WHERE m.person_id = p_person AND (m.end_date IS NULL OR m.end_date > current_date));
$$;

CREATE FUNCTION f_get_person(p_id integer) RETURNS SETOF person LANGUAGE sql STABLE AS $$
  SELECT * FROM person WHERE id = p_id
$$;

CREATE FUNCTION check_person(p_id integer, p_include_deleted boolean) RETURNS boolean LANGUAGE sql STABLE AS $$
  SELECT EXISTS (SELECT 1 FROM person WHERE id = p_id AND (p_include_deleted OR NOT deleted))
$$;

CREATE FUNCTION check_not_person_code(p_code text, p_id integer, p_include_deleted boolean) RETURNS boolean LANGUAGE sql STABLE AS $$
  SELECT EXISTS (SELECT 1 FROM person
    WHERE code = p_code AND (p_id IS NULL OR id <> p_id) AND (p_include_deleted OR NOT deleted))
$$;

CREATE FUNCTION find_duplicate_persons_congregations(p_firstname text, p_lastname text, p_birthdate date, p_person integer)
RETURNS SETOF text LANGUAGE sql STABLE AS $$
  SELECT DISTINCT c.name FROM person p
  JOIN membership m ON m.person_id = p.id AND (m.end_date IS NULL OR m.end_date > current_date)
  JOIN congregation c ON c.id = m.congregation_id
  WHERE NOT p.deleted AND p.firstname = p_firstname AND p.lastname = p_lastname AND p.birthdate = p_birthdate
    AND (p_person IS NULL OR p.id <> p_person)
$$;

CREATE FUNCTION f_search_all_persons(p_firstname text, p_lastname text, p_birthdate date, p_code text, p_sex integer)
RETURNS TABLE(id integer, firstname text, lastname text, birthdate date, deathdate date, code text, sex integer)
LANGUAGE sql STABLE AS $$
  SELECT p.id, p.firstname, p.lastname, p.birthdate, p.deathdate, p.code, p.sex FROM person p
  WHERE NOT p.deleted
    AND (p_firstname IS NULL OR coalesce(p.firstname, '') LIKE p_firstname)
    AND (p_lastname IS NULL OR coalesce(p.lastname, '') LIKE p_lastname)
    AND (p_birthdate IS NULL OR p.birthdate = p_birthdate)
    AND (p_code IS NULL OR coalesce(p.code, '') LIKE p_code)
    AND (p_sex IS NULL OR p.sex = p_sex)
$$;

CREATE FUNCTION f_search_cong_access_persons(p_firstname text, p_lastname text, p_birthdate date, p_code text, p_sex integer,
  p_congregation integer)
RETURNS TABLE(id integer, firstname text, lastname text, birthdate date, deathdate date, code text, sex integer)
LANGUAGE sql STABLE AS $$
  SELECT s.* FROM f_search_all_persons(p_firstname, p_lastname, p_birthdate, p_code, p_sex) s
  WHERE p_congregation IN (SELECT c.id FROM f_my_congregations(0) c)
    AND EXISTS (SELECT 1 FROM membership m WHERE m.person_id = s.id AND m.congregation_id = p_congregation
      AND (m.end_date IS NULL OR m.end_date > current_date))
$$;

-- Addresses
CREATE VIEW v_persons_address AS
  SELECT pa.id, pa.person_id, pa.address_id, pa.valid_from, pa.valid_to,
         a.county, a.country, a.city, a.street, a.house, a.postcode, a.phone, a.comment
  FROM person_address pa JOIN address a ON a.id = pa.address_id;

CREATE FUNCTION get_person_address(p_person integer)
RETURNS TABLE(id integer, county text, country text, city text, street text, house text, postcode text, phone text, comment text)
LANGUAGE sql STABLE AS $$
  SELECT a.address_id, a.county, a.country, a.city, a.street, a.house, a.postcode, a.phone, a.comment
  FROM v_persons_address a
  WHERE a.person_id = p_person
    AND (a.valid_from IS NULL OR a.valid_from <= current_date)
    AND (a.valid_to IS NULL OR a.valid_to >= current_date)
  ORDER BY a.valid_from DESC NULLS LAST, a.id DESC
  LIMIT 1
$$;

CREATE FUNCTION f_get_address_persons(p_address integer) RETURNS TABLE(id integer, firstname text, lastname text)
LANGUAGE sql STABLE AS $$
  SELECT DISTINCT p.id, p.firstname, p.lastname FROM person p
  JOIN person_address pa ON pa.person_id = p.id
  WHERE pa.address_id = p_address AND NOT p.deleted
$$;

-- Attributes
CREATE VIEW v_person_attributes AS
  SELECT a.id, a.name, pa.person_id FROM person_attribute pa JOIN attribute a ON a.id = pa.attribute_id;

CREATE FUNCTION add_person_attribute(p_person integer, p_attribute integer, p_congregation integer) RETURNS void LANGUAGE sql AS $$
  INSERT INTO person_attribute(person_id, attribute_id, congregation_id) VALUES (p_person, p_attribute, p_congregation)
  ON CONFLICT (person_id, attribute_id) DO NOTHING
$$;

CREATE FUNCTION remove_person_attribute(p_person integer, p_attribute integer, p_congregation integer) RETURNS void LANGUAGE sql AS $$
  DELETE FROM person_attribute WHERE person_id = p_person AND attribute_id = p_attribute
$$;

-- Membership, citizenship, marital status
CREATE FUNCTION get_person_cong(p_person integer) RETURNS integer LANGUAGE sql STABLE AS $$
  SELECT congregation_id FROM membership
  WHERE person_id = p_person AND (end_date IS NULL OR end_date > current_date)
  ORDER BY start_date DESC NULLS LAST, id DESC
  LIMIT 1
$$;

CREATE FUNCTION set_person_cong_w_date(p_person integer, p_congregation integer, p_date date) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE d date := coalesce(p_date, current_date);
BEGIN
  UPDATE membership SET end_date = d
  WHERE person_id = p_person AND (end_date IS NULL OR end_date > d) AND congregation_id IS DISTINCT FROM p_congregation;
  IF p_congregation IS NOT NULL AND NOT EXISTS (SELECT 1 FROM membership WHERE person_id = p_person
      AND congregation_id = p_congregation AND (end_date IS NULL OR end_date > d)) THEN
    INSERT INTO membership(person_id, congregation_id, start_date) VALUES (p_person, p_congregation, d);
  END IF;
  RETURN p_congregation;
END
$$;

CREATE FUNCTION person_cong_change_person(p_old integer, p_new integer) RETURNS void LANGUAGE sql AS $$
  UPDATE membership SET person_id = p_new WHERE person_id = p_old
$$;

CREATE FUNCTION get_person_citizenship(p_person integer) RETURNS integer LANGUAGE sql STABLE AS $$
  SELECT citizenship_id FROM person WHERE id = p_person
$$;

CREATE FUNCTION set_person_citizenship(p_person integer, p_citizenship integer) RETURNS integer LANGUAGE sql AS $$
  WITH u AS (UPDATE person SET citizenship_id = p_citizenship WHERE id = p_person RETURNING 1)
  SELECT count(*)::integer FROM u
$$;

CREATE FUNCTION set_person_marital_status(p_person integer, p_status integer) RETURNS integer LANGUAGE sql AS $$
  WITH u AS (UPDATE person SET marital_status = p_status WHERE id = p_person RETURNING 1)
  SELECT count(*)::integer FROM u
$$;

-- Relatives
CREATE FUNCTION get_father_id(p_person integer) RETURNS integer LANGUAGE sql STABLE AS $$
  SELECT related_person_id FROM relation WHERE person_id = p_person AND relation_type = 'father' ORDER BY id LIMIT 1
$$;

CREATE FUNCTION get_mother_id(p_person integer) RETURNS integer LANGUAGE sql STABLE AS $$
  SELECT related_person_id FROM relation WHERE person_id = p_person AND relation_type = 'mother' ORDER BY id LIMIT 1
$$;

CREATE FUNCTION get_partner_id(p_person integer) RETURNS integer LANGUAGE sql STABLE AS $$
  SELECT CASE WHEN person_id = p_person THEN related_person_id ELSE person_id END FROM relation
  WHERE relation_type = 'partner' AND p_person IN (person_id, related_person_id) ORDER BY id LIMIT 1
$$;

CREATE FUNCTION get_children_persons(p_person integer) RETURNS TABLE(id integer, firstname text, lastname text, birthdate date)
LANGUAGE sql STABLE AS $$
  SELECT DISTINCT p.id, p.firstname, p.lastname, p.birthdate FROM relation r JOIN person p ON p.id = r.person_id
  WHERE r.related_person_id = p_person AND r.relation_type IN ('father', 'mother') AND NOT p.deleted
$$;

CREATE VIEW v_other_relatives AS
  SELECT r.person_id AS main_person_id, p.id, p.firstname, p.lastname, p.birthdate, r.relation_type
  FROM relation r JOIN person p ON p.id = r.related_person_id
  WHERE r.relation_type NOT IN ('father', 'mother', 'partner') AND NOT p.deleted;

-- Events and history
CREATE VIEW v_all_events AS
  SELECT ep.person_id, e.id, e.state, t.name AS type, e.event_date, e.event_date_fuzzy_end, c.name AS congregation_name
  FROM event_person ep
  JOIN event e ON e.id = ep.event_id
  JOIN event_type t ON t.id = e.type_id
  LEFT JOIN congregation c ON c.id = e.congregation_id;

CREATE VIEW v_all_person_history AS
  SELECT m.person_id, 'membership'::text AS event_type, 'start'::text AS time_type, m.start_date AS event_date, c.name AS target_name
  FROM membership m JOIN congregation c ON c.id = m.congregation_id
  UNION ALL
  SELECT m.person_id, 'membership', 'end', m.end_date, c.name
  FROM membership m JOIN congregation c ON c.id = m.congregation_id WHERE m.end_date IS NOT NULL
  UNION ALL
  SELECT person_id, type, 'event', event_date, congregation_name FROM v_all_events;

-- Full members: a member of the congregation who gave it a donation in that year
CREATE FUNCTION update_is_fully_qualified() RETURNS void LANGUAGE sql AS $$
  DELETE FROM full_member;
  INSERT INTO full_member(person_id, congregation_id, year)
  SELECT DISTINCT d.person_id, d.congregation_id, extract(year FROM d.donation_date)::integer
  FROM donation d
  JOIN membership m ON m.person_id = d.person_id AND m.congregation_id = d.congregation_id
   AND (m.start_date IS NULL OR m.start_date <= make_date(extract(year FROM d.donation_date)::integer, 12, 31))
   AND (m.end_date IS NULL OR m.end_date >= date_trunc('year', d.donation_date)::date);
$$;

-- Person search: the one filter, then the result shapes
CREATE FUNCTION f_person_search_match(p_lastname text, p_firstname text, p_code text, p_congregation integer,
  p_full_member_last_year boolean, p_full_member_this_year boolean, p_age_from integer, p_age_to integer,
  p_day_from integer, p_month_from integer, p_day_to integer, p_month_to integer,
  p_city text, p_postcode text, p_comment text, p_sex integer, p_positive_attributes text, p_negative_attributes text,
  p_group integer, p_donation_from real, p_donation_to real, p_donation_date_from date, p_donation_date_to date,
  p_donation_type integer, p_death_from date, p_death_to date, p_event_type integer, p_event_from date, p_event_to date,
  p_include_former boolean)
RETURNS TABLE(person_id integer, congregation_id integer, end_date date) LANGUAGE sql STABLE AS $$
  SELECT p.id, m.congregation_id, m.end_date
  FROM person p
  LEFT JOIN membership m ON m.person_id = p.id
   AND (coalesce(p_congregation, 0) = 0 OR m.congregation_id = p_congregation)
   AND (coalesce(p_include_former, false) OR m.end_date IS NULL OR m.end_date > current_date)
  LEFT JOIN LATERAL get_person_address(p.id) a ON true
  WHERE NOT p.deleted
    AND (coalesce(p_congregation, 0) = 0 OR m.id IS NOT NULL)
    AND (coalesce(p_lastname, '') = '' OR p.lastname LIKE p_lastname)
    AND (coalesce(p_firstname, '') = '' OR p.firstname LIKE p_firstname)
    AND (coalesce(p_code, '') = '' OR p.code LIKE p_code)
    AND (p_full_member_last_year IS NULL OR p_full_member_last_year = EXISTS (SELECT 1 FROM full_member f
      WHERE f.person_id = p.id AND f.year = extract(year FROM current_date)::integer - 1
        AND (coalesce(p_congregation, 0) = 0 OR f.congregation_id = p_congregation)))
    AND (p_full_member_this_year IS NULL OR p_full_member_this_year = EXISTS (SELECT 1 FROM full_member f
      WHERE f.person_id = p.id AND f.year = extract(year FROM current_date)::integer
        AND (coalesce(p_congregation, 0) = 0 OR f.congregation_id = p_congregation)))
    AND (p_age_from IS NULL OR date_part('year', age(current_date, p.birthdate)) >= p_age_from)
    AND (p_age_to IS NULL OR date_part('year', age(current_date, p.birthdate)) <= p_age_to)
    AND (coalesce(p_day_from, p_month_from, p_day_to, p_month_to) IS NULL OR
      CASE WHEN coalesce(p_month_from, p_month_to) IS NULL
        THEN extract(day FROM p.birthdate) BETWEEN coalesce(p_day_from, 1) AND coalesce(p_day_to, 31)
        ELSE extract(month FROM p.birthdate) * 100 + extract(day FROM p.birthdate)
          BETWEEN coalesce(p_month_from, 1) * 100 + coalesce(p_day_from, 1) AND coalesce(p_month_to, 12) * 100 + coalesce(p_day_to, 31)
      END)
    AND (coalesce(p_city, '') = '' OR a.city ILIKE '%' || p_city || '%')
    AND (coalesce(p_postcode, '') = '' OR a.postcode ILIKE '%' || p_postcode || '%')
    AND (coalesce(p_comment, '') = '' OR p.comment ILIKE '%' || p_comment || '%')
    AND (p_sex IS NULL OR p.sex = p_sex)
    AND (coalesce(p_positive_attributes, '') = '' OR
      ARRAY(SELECT attribute_id FROM person_attribute WHERE person_attribute.person_id = p.id)
        @> array_remove(string_to_array(replace(p_positive_attributes, ' ', ''), ';'), '')::integer[])
    AND (coalesce(p_negative_attributes, '') = '' OR NOT
      ARRAY(SELECT attribute_id FROM person_attribute WHERE person_attribute.person_id = p.id)
        && array_remove(string_to_array(replace(p_negative_attributes, ' ', ''), ';'), '')::integer[])
    AND (p_group IS NULL OR EXISTS (SELECT 1 FROM person_group g WHERE g.person_id = p.id AND g.group_id = p_group))
    AND (p_donation_from IS NULL AND p_donation_to IS NULL AND p_donation_type IS NULL OR EXISTS (
      SELECT 1 FROM donation d
      WHERE d.person_id = p.id
        AND (p_donation_type IS NULL OR d.donation_type_id = p_donation_type)
        AND (p_donation_date_from IS NULL OR d.donation_date >= p_donation_date_from)
        AND (p_donation_date_to IS NULL OR d.donation_date <= p_donation_date_to)
      HAVING (p_donation_type IS NULL OR count(*) > 0)
        AND (p_donation_from IS NULL OR coalesce(sum(d.amount), 0) >= p_donation_from::numeric)
        AND (p_donation_to IS NULL OR coalesce(sum(d.amount), 0) <= p_donation_to::numeric)))
    AND (p_death_from IS NULL OR p.deathdate >= p_death_from)
    AND (p_death_to IS NULL OR p.deathdate <= p_death_to)
    AND (p_event_type IS NULL AND p_event_from IS NULL AND p_event_to IS NULL OR EXISTS (
      SELECT 1 FROM event_person ep JOIN event e ON e.id = ep.event_id
      WHERE ep.person_id = p.id
        AND (p_event_type IS NULL OR e.type_id = p_event_type)
        AND (p_event_from IS NULL OR e.event_date >= p_event_from)
        AND (p_event_to IS NULL OR e.event_date <= p_event_to)))
$$;

CREATE VIEW v_person_result AS
  SELECT p.id, p.lastname, p.firstname, a.street, a.house, a.postcode, a.city, a.county,
         p.birthdate, p.birthdate_fuzzy_end, p.deathdate, p.deathdate_fuzzy_end
  FROM person p LEFT JOIN LATERAL get_person_address(p.id) a ON true
  WHERE NOT p.deleted;

CREATE FUNCTION f_search_person_v2(text, text, text, integer, boolean, boolean, integer, integer, integer, integer,
  integer, integer, text, text, text, integer, text, text, integer, real, real, date, date, integer, date, date, integer,
  date, date)
RETURNS TABLE(id integer, lastname text, firstname text, street text, house text, postcode text, city text, county text,
  birthdate date, birthdate_fuzzy_end date, deathdate date, deathdate_fuzzy_end date)
LANGUAGE sql STABLE AS $$
  SELECT r.* FROM v_person_result r
  WHERE r.id IN (SELECT s.person_id FROM f_person_search_match($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14,
    $15, $16, $17, $18, $19, $20, $21, $22, $23, $24, $25, $26, $27, $28, $29, false) s)
$$;

CREATE FUNCTION prepare_person_search_v3(text, text, text, integer, boolean, boolean, integer, integer, integer, integer,
  integer, integer, text, text, text, integer, text, text, integer, real, real, date, date, integer, date, date, integer,
  date, date, boolean)
RETURNS integer LANGUAGE sql STABLE AS $$
  SELECT count(DISTINCT s.person_id)::integer FROM f_person_search_match($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12,
    $13, $14, $15, $16, $17, $18, $19, $20, $21, $22, $23, $24, $25, $26, $27, $28, $29, $30) s
$$;

CREATE FUNCTION f_search_person_test_v3(text, text, text, integer, boolean, boolean, integer, integer, integer, integer,
  integer, integer, text, text, text, integer, text, text, integer, real, real, date, date, integer, date, date, integer,
  date, date, boolean)
RETURNS TABLE(id integer, lastname text, firstname text, street text, house text, postcode text, city text, county text,
  birthdate date, birthdate_fuzzy_end date, deathdate date, deathdate_fuzzy_end date, congregation_name text,
  membership_end_date date)
LANGUAGE sql STABLE AS $$
  SELECT r.*, c.name, CASE WHEN s.end_date <= current_date THEN s.end_date END
  FROM f_person_search_match($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18, $19, $20,
    $21, $22, $23, $24, $25, $26, $27, $28, $29, $30) s
  JOIN v_person_result r ON r.id = s.person_id
  LEFT JOIN congregation c ON c.id = s.congregation_id
$$;

CREATE FUNCTION f_search_person_relatives_v2(p_person integer, p_level integer)
RETURNS TABLE(id integer, lastname text, firstname text, street text, house text, postcode text, city text, county text,
  birthdate date, birthdate_fuzzy_end date, deathdate date, deathdate_fuzzy_end date, congregation_name text)
LANGUAGE sql STABLE AS $$
  WITH RECURSIVE edge(a, b) AS (
    SELECT person_id, related_person_id FROM relation
    UNION SELECT related_person_id, person_id FROM relation
  ), near(pid, lvl) AS (
    SELECT p_person, 0
    UNION SELECT e.b, n.lvl + 1 FROM near n JOIN edge e ON e.a = n.pid WHERE n.lvl < p_level
  )
  SELECT r.*, c.name
  FROM v_person_result r
  LEFT JOIN membership m ON m.person_id = r.id AND (m.end_date IS NULL OR m.end_date > current_date)
  LEFT JOIN congregation c ON c.id = m.congregation_id
  WHERE r.id IN (SELECT pid FROM near) AND r.id <> p_person
$$;

-- Grants
GRANT ALL ON ALL TABLES IN SCHEMA public TO koguja_user;
GRANT ALL ON ALL SEQUENCES IN SCHEMA public TO koguja_user;
GRANT EXECUTE ON ALL FUNCTIONS IN SCHEMA public TO koguja_user;
