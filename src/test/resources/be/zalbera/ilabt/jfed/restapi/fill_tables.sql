-- Start state of the REST API service tables: no rows; experiment ids start again at 1.
ALTER SEQUENCE experiment_id_seq RESTART WITH 1;
