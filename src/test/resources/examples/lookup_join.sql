-- Joins a stream of orders to a dimension table in ClickHouse through the connector
-- (FOR SYSTEM_TIME AS OF): the table `example_dim` of the local server on port 8123 (see README),
-- looked up in async batches, with recent keys cached. The item 4 is not in the table: its name is
-- null. The ClickHouse table must exist and be empty, e.g. (see README):
--   CREATE TABLE default.example_dim (id Int32, name String) ENGINE = MergeTree ORDER BY id

CREATE TABLE example_dim (
  id INT,
  name STRING
) WITH (
  'connector' = 'clickhouse',
  'database' = 'default',
  'table-name' = 'example_dim',
  'cluster-name' = 'test_shard_localhost',
  'shard-discovery.service.host' = 'localhost',
  'shard-discovery.service.port' = '8123',
  -- system.clusters lists the native port, JDBC talks to the HTTP port
  'shard-discovery.address-mapping' = '127.0.0.1|9000:localhost|8123',
  'lookup.async.scale-factor' = '2',
  'lookup.async.max-batch-size' = '100',
  'lookup.async.max-batch-interval' = '100ms',
  'lookup.async.batch-strategy' = 'composite-assembly',
  'lookup.cache.max-rows' = '1000',
  'lookup.cache.ttl' = '10min'
);

INSERT INTO example_dim VALUES (1, 'one'), (2, 'two'), (3, 'three');

CREATE TEMPORARY VIEW orders AS
  SELECT order_id, item_id, PROCTIME() AS proc_time
  FROM (VALUES (100, 1), (101, 3), (102, 4), (103, 1)) AS t(order_id, item_id);

SELECT o.order_id, o.item_id, d.name
FROM orders AS o
LEFT JOIN example_dim FOR SYSTEM_TIME AS OF o.proc_time AS d ON o.item_id = d.id;
