-- Empties the REST API service tables (children first).
DELETE FROM experiment_debug_data;
DELETE FROM experiment;
DELETE FROM speaksfor;
