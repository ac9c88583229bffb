package at.mimetor.security.servicesecurity.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Haelt einen unveraenderlichen Byte-Wert: die Bytes werden beim Erzeugen und beim Auslesen kopiert, gleich sind zwei
 * Holder mit gleichem Inhalt.
 */
public abstract class AbstractByteHolder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] data;

    protected AbstractByteHolder(final byte[] data) {
        this.data = Objects.requireNonNull(data, "data").clone();
    }

    public byte[] copyOfBytes() {
        return this.data.clone();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && this.getClass() == obj.getClass()
                && Arrays.equals(this.data, ((AbstractByteHolder) obj).data);
    }
}
