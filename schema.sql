-- The lock devices whose held messages the service releases.
CREATE TABLE IF NOT EXISTS olock_devices (
    mac TEXT PRIMARY KEY
);
