/*
 * Exercises ConnectCDCHandler, a record transformation that is configured with an operation field,
 * a list of fields to drop and a list of key fields, and that splits a struct into a key struct of
 * the key fields and a value struct of the remaining fields. Each test builds rows of the shared
 * ROW schema and wraps them in a source or sink record. It then configures a Value or Key variant
 * and calls apply. The tests cover both variants, tombstones for some operation codes,
 * pass-through of schemaless records, configuration checks and reuse of derived schemas.
 */
package com.lanrarix.kafkaconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.jupiter.api.Test;

class ConnectCDCHandlerTest {

    /**
     * id is the key field, ts is the listed field dropped from the value, op carries the operation
     * code and name is plain payload; the schema name and version 3 let tests check that they
     * carry over to the derived value schema.
     */
    private static final Schema ROW = SchemaBuilder.struct().name("cdc.Row").version(3)
            .field("id", Schema.INT32_SCHEMA)
            .field("name", Schema.STRING_SCHEMA)
            .field("op", Schema.STRING_SCHEMA)
            .field("ts", Schema.INT64_SCHEMA)
            .build();

    private static final Map<String, String> PROPS = Map.of(
            "cdcop.field.name", "op", "cdcsv.field.list", "ts", "cdcprimaykey.field.list", "id");

    private static Struct row(int id, String op) {
        // name and ts derive from id, e.g. row(2, "d") gives name "n2" and ts 102, so assertions
        // can tie an output back to its input.
        return new Struct(ROW).put("id", id).put("name", "n" + id).put("op", op).put("ts", 100L + id);
    }

    private static SourceRecord valueRecord(Struct value) {
        // Only the value schema and value are set; the key is null, so the Value variant must
        // build the key from the value.
        return new SourceRecord(null, null, "t", 0, null, null, value.schema(), value);
    }

    private static ConnectCDCHandler<SourceRecord> valueHandler(Map<String, String> props) {
        ConnectCDCHandler<SourceRecord> handler = new ConnectCDCHandler.Value<>();
        handler.configure(props);
        return handler;
    }

    private static List<String> names(Schema schema) {
        return schema.fields().stream().map(Field::name).collect(Collectors.toList());
    }

    @Test
    void valueVariantSplitsIntoKeyAndValue() {
        SourceRecord out = valueHandler(PROPS).apply(valueRecord(row(1, "U")));

        // id alone forms the key; the value keeps name and op but loses id, which moved to the
        // key, and ts, which is listed in cdcsv.field.list.
        assertEquals(List.of("id"), names(out.keySchema()));
        assertEquals(1, ((Struct) out.key()).get("id"));
        assertEquals(List.of("name", "op"), names(out.valueSchema()));
        assertEquals("n1", ((Struct) out.value()).get("name"));
        assertEquals("cdc.Row", out.valueSchema().name());
        assertEquals(3, out.valueSchema().version());
    }

    @Test
    void deleteOrBeforeGivesTombstoneWithKeyKept() {
        ConnectCDCHandler<SourceRecord> handler = valueHandler(PROPS);
        // Both d and B yield a null value while the key still carries id 2.
        for (String op : List.of("d", "B")) {
            SourceRecord out = handler.apply(valueRecord(row(2, op)));
            assertNull(out.value());
            assertEquals(2, ((Struct) out.key()).get("id"));
        }
        // A later U row through the same handler still yields a value struct that passes validate.
        Struct updated = (Struct) handler.apply(valueRecord(row(3, "U"))).value();
        updated.validate();
        assertEquals("U", updated.get("op"));
    }

    @Test
    void keyVariantSplitsTheKeyStruct() {
        // The Key variant splits the key struct; the string value "ignored" does not reach the
        // output, whose value holds the key's non-key fields.
        SinkRecord in = new SinkRecord("t", 0, ROW, row(4, "U"), Schema.STRING_SCHEMA, "ignored", 0);
        ConnectCDCHandler<SinkRecord> handler = new ConnectCDCHandler.Key<>();
        handler.configure(PROPS);
        SinkRecord out = handler.apply(in);

        assertEquals(List.of("id"), names(out.keySchema()));
        assertEquals(4, ((Struct) out.key()).get("id"));
        assertEquals("n4", ((Struct) out.value()).get("name"));

        // With a null value and value schema the key is still split the same way.
        SinkRecord noValue = handler.apply(new SinkRecord("t", 0, ROW, row(5, "U"), null, null, 1));
        assertEquals(List.of("id"), names(noValue.keySchema()));
        assertEquals("n5", ((Struct) noValue.value()).get("name"));
    }

    @Test
    void schemalessRecordPassesThrough() {
        SourceRecord in = new SourceRecord(null, null, "t", 0, null, null, null, Map.of("id", 5));
        // With no value schema the handler returns the very same record object.
        assertSame(in, valueHandler(PROPS).apply(in));
    }

    @Test
    void configurationIsCheckedAndNonStructRefused() {
        ConnectCDCHandler<SourceRecord> handler = new ConnectCDCHandler.Value<>();
        // config() works before configure and lists exactly the three properties.
        assertEquals(Set.of("cdcop.field.name", "cdcsv.field.list", "cdcprimaykey.field.list"), handler.config().names());
        // An empty drop list is refused, and so is a missing key field list, while a missing op
        // field name is allowed, as the last test shows.
        assertThrows(ConfigException.class, () -> handler.configure(Map.of("cdcsv.field.list", "", "cdcprimaykey.field.list", "id")));
        assertThrows(ConfigException.class, () -> handler.configure(Map.of("cdcsv.field.list", "ts")));

        handler.configure(PROPS);
        SourceRecord notStruct = new SourceRecord(null, null, "t", 0, null, null, Schema.STRING_SCHEMA, "row");
        // A non-struct value schema is refused with DataException at apply time.
        assertThrows(DataException.class, () -> handler.apply(notStruct));
    }

    @Test
    void schemasAreDerivedOncePerInputSchema() {
        ConnectCDCHandler<SourceRecord> handler = valueHandler(PROPS);
        SourceRecord first = handler.apply(valueRecord(row(6, "U")));
        SourceRecord second = handler.apply(valueRecord(row(7, "U")));
        // Two rows of the same schema get identical schema objects, so derived schemas are reused
        // rather than rebuilt per record.
        assertSame(first.keySchema(), second.keySchema());
        assertSame(first.valueSchema(), second.valueSchema());
    }

    @Test
    void defaultOpFieldNameIsTheLiteralNull() {
        ConnectCDCHandler<SourceRecord> handler = valueHandler(Map.of("cdcsv.field.list", "ts", "cdcprimaykey.field.list", "id"));
        // Without cdcop.field.name the row with op "D" keeps both its value and its key.
        SourceRecord out = handler.apply(valueRecord(row(8, "D")));
        assertNotNull(out.value());
        assertEquals(8, ((Struct) out.key()).get("id"));
    }
}
