package encoding;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.io.IOException;

public final class ScalarEncoder implements ValueEncoder {

    // 0 encodes a String, anything else a Boolean
    public final int kind;

    public ScalarEncoder(int kind) {
        this.kind = kind;
    }

    @Override
    public void encode(Object o, Object ctx) throws IOException {
        // kind is fixed at construction. The value is cast without a check, so a value of the
        // other type fails with ClassCastException.
        switch (kind) {
            case 0:
                JsonDataEncoderBuilder.b((String)o, (ValueEncoderContext) ctx);
                break;
            default:
                JsonDataEncoderBuilder.c((Boolean)o, (ValueEncoderContext) ctx);
        }
    }
}
