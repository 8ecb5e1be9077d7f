package au.com.tellara.mxh.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.util.Set;
import java.util.stream.Collectors;

/** Validates a record against its JSON Schema before it is written or trusted. */
public final class SchemaCheck {

    private SchemaCheck() {}

    /** Throws a HarnessException naming {@code what} and every failure when the instance does not validate. */
    public static void require(JsonNode schema, JsonNode instance, String what) {
        JsonSchema s = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012).getSchema(schema);
        Set<ValidationMessage> errors = s.validate(instance);
        if (!errors.isEmpty()) {
            throw new HarnessException(what + " does not match its schema: "
                    + errors.stream().map(ValidationMessage::getMessage).sorted().collect(Collectors.joining("; ")));
        }
    }
}
