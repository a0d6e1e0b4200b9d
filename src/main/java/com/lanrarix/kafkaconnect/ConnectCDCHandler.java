/*
 * Kafka Connect transformation that rebuilds a Struct record (read from the key in the Key
 * variant, or from the value in the Value variant) into a new key and a new value. The new key
 * holds the configured primary-key fields, the new value holds the remaining fields, and any field
 * in the sv list is dropped. configure reads the three settings and creates the schema caches, and
 * it must run before apply. For each source schema, apply derives and caches the two output
 * schemas, copies field values into them and builds the output record through the subclass's
 * newRecord. When the operation field holds "D" or "B", the emitted value is null.
 */
package com.lanrarix.kafkaconnect;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.cache.Cache;
import org.apache.kafka.common.cache.LRUCache;
import org.apache.kafka.common.cache.SynchronizedCache;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.ConnectRecord;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.transforms.Transformation;
import org.apache.kafka.connect.transforms.util.NonEmptyListValidator;
import org.apache.kafka.connect.transforms.util.Requirements;
import org.apache.kafka.connect.transforms.util.SchemaUtil;
import org.apache.kafka.connect.transforms.util.SimpleConfig;

public abstract class ConnectCDCHandler<R extends ConnectRecord<R>> implements Transformation<R> {

    public static final String OVERVIEW_DOC = "ConnectCDC record handler";

    /**
     * The two list settings have no default and must be non-empty. The operation field name
     * defaults to the literal string "null", so unless it is set, operation matching only happens
     * for a field with that name.
     */
    public static final ConfigDef CONFIG_DEF = new ConfigDef()
            .define(ConfigName.CDC_OP_FIELD_NAME, ConfigDef.Type.STRING, "null", ConfigDef.Importance.HIGH, "cdc operation field name")
            .define(ConfigName.CDC_SV_FIELD_LIST, ConfigDef.Type.LIST, ConfigDef.NO_DEFAULT_VALUE, new NonEmptyListValidator(), ConfigDef.Importance.HIGH, "cdc sv field list")
            .define(ConfigName.CDC_PRIMARY_KEY_FIELD_LIST, ConfigDef.Type.LIST, ConfigDef.NO_DEFAULT_VALUE, new NonEmptyListValidator(), ConfigDef.Importance.HIGH, "cdc primary key list");

    private static final String PURPOSE = "handle a connect cdc record";

    private String cdcOpFieldName;
    private List<String> cdcSVFieldList;
    private List<String> cdcPKFieldList;

    private Cache<Schema, Schema> valueCDCSchemaCache;
    private Cache<Schema, Schema> keyCDCSchemaCache;

    @Override
    public void configure(Map<String, ?> props) {
        // SimpleConfig validates props against CONFIG_DEF, so a missing or empty list setting
        // fails here rather than in apply.
        final SimpleConfig config = new SimpleConfig(CONFIG_DEF, props);
        this.cdcOpFieldName = config.getString(ConfigName.CDC_OP_FIELD_NAME);
        this.cdcSVFieldList = config.getList(ConfigName.CDC_SV_FIELD_LIST);
        this.cdcPKFieldList = config.getList(ConfigName.CDC_PRIMARY_KEY_FIELD_LIST);

        // Both caches are keyed by the schema of the incoming Struct (the value's, or the key's in
        // the Key variant), hold at most 16 entries each, and are synchronized for concurrent
        // apply calls.
        valueCDCSchemaCache = new SynchronizedCache<>(new LRUCache<Schema, Schema>(16));
        keyCDCSchemaCache = new SynchronizedCache<>(new LRUCache<Schema, Schema>(16));
    }

    @Override
    public R apply(R record) {
        // Records whose operating schema (the value's, or the key's in the Key variant) is
        // missing pass through unchanged.
        if (operatingSchema(record) == null) {
            return applySchemaless(record);
        } else {
            return applyWithSchema(record);
        }
    }

    private R applySchemaless(R record) {
        return record;
    }

    private R applyWithSchema(R record) {
        // requireStruct throws a DataException naming PURPOSE when the operating value is not a
        // Struct.
        final Struct value = Requirements.requireStruct(operatingValue(record), PURPOSE);

        // Both derived schemas are looked up under the same source schema, and they are rebuilt
        // only when neither cache has an entry.
        Schema valueSchema = valueCDCSchemaCache.get(value.schema());
        Schema keySchema = keyCDCSchemaCache.get(value.schema());


        if (valueSchema == null && keySchema == null) {

            Schema schema = value.schema();

            // The value schema keeps the source schema's basics, such as name and version, while
            // the key schema starts as a bare struct.
            final SchemaBuilder valueSchemaBuilder = SchemaUtil.copySchemaBasics(schema, SchemaBuilder.struct());
            final SchemaBuilder keySchemaBuilder = SchemaBuilder.struct();

            // Example: source fields id, name, op, ts with primary-key list [id] and sv list [ts]
            // give key schema {id} and value schema {name, op}. Sv membership is tested first, so
            // it wins over primary-key membership.
            for (Field field : schema.fields()) {
                if (cdcSVFieldList.contains(field.name())) {
                    continue;
                }

                if (cdcPKFieldList.contains(field.name())) {
                    keySchemaBuilder.field(field.name(), field.schema());
                } else {
                    valueSchemaBuilder.field(field.name(), field.schema());
                }
            }

            keySchema = keySchemaBuilder.build();
            keyCDCSchemaCache.put(value.schema(), keySchema);


            valueSchema = valueSchemaBuilder.build();
            valueCDCSchemaCache.put(value.schema(), valueSchema);
        }


        // Struct.put checks each field name against these schemas. The names match because the
        // loop below applies the same sv and primary-key tests that built the schemas.
        final Struct updatedValue = new Struct(valueSchema);
        final Struct updatedKey = new Struct(keySchema);

        boolean foundOp = false;
        for (Field field : value.schema().fields()) {
            // Only an operation value of "D" or "B", in any case, is skipped here and sets
            // foundOp. Other operation values fall through and are placed like ordinary fields, so
            // in the example op="u" lands in the value.
            if (field.name().equals(cdcOpFieldName)) {
                String origFieldValue = value.get(field).toString();
                if("D".equalsIgnoreCase(origFieldValue) || "B".equalsIgnoreCase(origFieldValue)) {

                    foundOp = true;
                    continue;
                }
            }

            if (this.cdcSVFieldList.contains(field.name())) {
                continue;
            }

            if (this.cdcPKFieldList.contains(field.name())) {
                updatedKey.put(field.name(), value.get(field));
            } else {
                updatedValue.put(field.name(), value.get(field));
            }

        }

        // A matching operation keeps the derived key but emits a null value, with the value schema
        // still attached.
        if (foundOp) {
            return newRecord(record, valueSchema, keySchema, updatedKey, null);
        }

        return newRecord(record, valueSchema, keySchema, updatedKey, updatedValue);
    }

    @Override
    public ConfigDef config() {
        return CONFIG_DEF;
    }

    @Override
    public void close() {
        // Once the caches are cleared, apply cannot run again until configure recreates them.
        valueCDCSchemaCache = null;
        keyCDCSchemaCache = null;
    }

    /**
     * These three hooks choose which side of the record is read and how the output record is
     * assembled.
     */
    protected abstract Schema operatingSchema(R record);

    protected abstract Object operatingValue(R record);

    /**
     * Both variants replace the key and the value together, keeping the topic, partition and
     * timestamp.
     */
    protected abstract R newRecord(R record, Schema updatedValueSchema, Schema updatedKeySchema, Object updatedKey, Object updatedValue);

    /**
     * Uses the record key as the source Struct and schema.
     */
    public static class Key<R extends ConnectRecord<R>> extends ConnectCDCHandler<R> {
        @Override
        protected Schema operatingSchema(R record) {
            return record.keySchema();
        }

        @Override
        protected Object operatingValue(R record) {
            return record.key();
        }

        @Override
        protected R newRecord(R record, Schema updatedValueSchema, Schema updatedKeySchema, Object updatedKey, Object updatedValue) {
            return record.newRecord(record.topic(), record.kafkaPartition(), updatedKeySchema, updatedKey, updatedValueSchema, updatedValue, record.timestamp());
        }
    }

    /**
     * Uses the record value as the source Struct and schema.
     */
    public static class Value<R extends ConnectRecord<R>> extends ConnectCDCHandler<R> {
        @Override
        protected Schema operatingSchema(R record) {
            return record.valueSchema();
        }

        @Override
        protected Object operatingValue(R record) {
            return record.value();
        }

        @Override
        protected R newRecord(R record, Schema updatedValueSchema, Schema updatedKeySchema, Object updatedKey, Object updatedValue) {
            return record.newRecord(record.topic(), record.kafkaPartition(), updatedKeySchema, updatedKey, updatedValueSchema, updatedValue, record.timestamp());
        }
    }

    private interface ConfigName {
        String CDC_OP_FIELD_NAME = "cdcop.field.name";
        String CDC_SV_FIELD_LIST = "cdcsv.field.list";
        String CDC_PRIMARY_KEY_FIELD_LIST = "cdcprimaykey.field.list";
    }
}
