-- Empties the bug report database between tests (JFedBugReportTestPostgresDB).
DELETE FROM bugreportcall;
DELETE FROM bugreport;
DELETE FROM oauth_access_token;
