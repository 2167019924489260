-- Writes rows into ClickHouse through the connector: into the table `example_insert` on each shard
-- of the cluster `two_shards` of the local servers (see README): the shard is `id` modulo the
-- number of shards, so odd ids go to the second server.
-- The ClickHouse table must exist on both servers, e.g. (ports 9000 and 9001):
--   CREATE TABLE default.example_insert (id Int32, name String, ts DateTime) ENGINE = MergeTree ORDER BY id
-- Statements end with a semicolon, which no comment may hold.

CREATE TABLE example_insert (
  id INT,
  name STRING,
  ts TIMESTAMP(0)
) WITH (
  'connector' = 'clickhouse',
  'database' = 'default',
  'table-name' = 'example_insert',
  'cluster-name' = 'two_shards',
  'shard-discovery.service.host' = 'localhost',
  'shard-discovery.service.port' = '8123',
  -- system.clusters lists the native ports, JDBC talks to the HTTP ports
  'shard-discovery.address-mapping' = '127.0.0.1|9000:localhost|8123,127.0.0.1|9001:localhost|8124',
  'sharding-strategy' = 'HASH',
  'sharding-key' = 'id',
  'sharding-expression' = 'id'
);

INSERT INTO example_insert VALUES
  (1, 'one', TIMESTAMP '2024-01-01 10:00:00'),
  (2, 'two', TIMESTAMP '2024-01-02 11:00:00'),
  (3, 'three', TIMESTAMP '2024-01-03 12:00:00'),
  (4, 'four', TIMESTAMP '2024-01-04 13:00:00');
