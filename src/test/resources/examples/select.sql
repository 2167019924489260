-- Reads rows from ClickHouse through the connector: the table `example_insert` of the first local
-- server (see README), where the insert example put the even ids. The scan counts the rows that
-- match `filter-condition`, then reads them ordered by `scan.order-by` in splits of at most
-- `scan.max-split-size` rows (here one split, so they print in that order).
-- Statements end with a semicolon, which no comment may hold.

-- Only the declared columns are read.
CREATE TABLE example_select (id INT, name STRING) WITH (
  'connector' = 'clickhouse', 'database' = 'default', 'table-name' = 'example_insert', 'cluster-name' = 'test_shard_localhost',
  'scan.host' = 'localhost', 'scan.port' = '8123',
  'filter-condition' = 'id > 0', 'scan.order-by' = 'id DESC', 'scan.max-split-size' = '100'
);

SELECT * FROM example_select;
