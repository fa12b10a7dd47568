CREATE SCHEMA hr;
CREATE SCHEMA sales;
CREATE SEQUENCE hr.emp_seq START 100;
SELECT nextval('hr.emp_seq');
CREATE TABLE hr.dept (id serial PRIMARY KEY, name varchar(30) NOT NULL UNIQUE);
CREATE TABLE hr.emp (
  id integer PRIMARY KEY DEFAULT nextval('hr.emp_seq'),
  dept_id integer REFERENCES hr.dept (id) ON DELETE CASCADE,
  name varchar(50) NOT NULL,
  salary numeric(10,2) CHECK (salary > 0),
  hired date,
  updated timestamp,
  active boolean DEFAULT true,
  note text);
CREATE INDEX emp_name_idx ON hr.emp (name);
CREATE TABLE sales.orders (id bigint PRIMARY KEY, emp_id integer REFERENCES hr.emp (id), amount real, "date" date);
CREATE VIEW hr.emp_view AS SELECT id, name, salary::integer AS pay FROM hr.emp WHERE hired < now() LIMIT 10;
CREATE FUNCTION hr.raise(p numeric) RETURNS numeric LANGUAGE plpgsql AS $$
BEGIN
  RETURN p * 1.1;
END $$;
CREATE FUNCTION hr.emp_stamp() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
  NEW.updated := now();
  RETURN NEW;
END $$;
CREATE TRIGGER emp_stamp BEFORE INSERT OR UPDATE ON hr.emp FOR EACH ROW EXECUTE FUNCTION hr.emp_stamp();
INSERT INTO hr.dept (name) VALUES ('Sales'), ('Research');
ALTER TABLE hr.emp DISABLE TRIGGER emp_stamp;
INSERT INTO hr.emp (dept_id, name, salary, hired, updated, active, note) VALUES
  (1, 'Ann', 1000.50, '2020-01-31', '2021-02-03 04:05:06.123456', true, 'says "hi", then O''Brien leaves'),
  (2, 'Bob', 2000, NULL, NULL, false, NULL);
ALTER TABLE hr.emp ENABLE TRIGGER emp_stamp;
INSERT INTO sales.orders VALUES (1, 101, 9.5, '2022-12-24');
