/*
 * Checks that a PartOutputStream frame fits between two ints on one channel, and that
 * PartInputStream consumes exactly that frame. The array comes back intact, and afterwards the
 * channel yields 16 and then end of stream.
 */
package so.rmi.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class PartStreamTest
{
    @Test
    void partReadsBackAndLeavesTheNextIntOnTheChannel() throws Exception
    {
        final ByteArrayOutputStream channel = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(channel);
        out.writeInt(14);
        // Closing the ObjectOutputStream closes the PartOutputStream, which only then writes the
        // length and bytes to out. The trailing 16 therefore lands after the frame.
        try (ObjectOutputStream oos = new ObjectOutputStream(new PartOutputStream(out))) {
            oos.writeObject(new int[] {5, 6, 7});
        }
        out.writeInt(16);

        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(channel.toByteArray()));
        assertEquals(14, in.readInt());
        // Closing the ObjectInputStream closes the PartInputStream, which skips any unread rest of
        // the frame but leaves in open for the next readInt.
        try (ObjectInputStream ois = new ObjectInputStream(new PartInputStream(in))) {
            assertArrayEquals(new int[] {5, 6, 7}, (int[]) ois.readObject());
        }
        assertEquals(16, in.readInt());
        assertEquals(-1, in.read());
    }
}
