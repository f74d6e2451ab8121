/*
 * Round-trips an inventory put request through its byte form. The first key row and data row are
 * filled, and the request is written into a B2ByteBuffer. The position is then rewound, and a
 * fresh request of the same kind reads the bytes back before each field is compared.
 */
package de.ixnovo.Kai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;

import org.junit.jupiter.api.Test;

class MessageFactoryTest {

	@Test
	void putInvRequestSurvivesBytes() {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putInvReq);
		DtaInvPKey key = (DtaInvPKey) req.getPKeyZeile(0);
		key.manHH.mandant.setContent("M01");
		key.manHH.haushalt.setContent("0001");
		key.nummer.setContent("4711");
		DtaInvData data = (DtaInvData) req.getDataZeile(0);
		data.bez.setContent("Schreibtisch");
		data.menge.setContent(3);
		data.withFoto.setTrue();
		data.freeItemsData.setContent("<freeitems/>");

		B2ByteBuffer buf = new B2ByteBuffer();
		req.schreibDich(buf);
		// Reading starts at the current position, which the write has moved to the end, so it must
		// be reset first.
		buf.position = 0;

		B3MessagePutRequest back = MessageFactory.newPutReq(MessageFactory.putInvReq);
		back.liesDich(buf);
		// Equal len and position show the reader consumed exactly the bytes written, with nothing
		// left over.
		assertEquals(buf.len, buf.position);
		DtaInvPKey key2 = (DtaInvPKey) back.getPKeyZeile(0);
		DtaInvData data2 = (DtaInvData) back.getDataZeile(0);
		assertEquals("M01", key2.manHH.mandant.getContent());
		assertEquals("0001", key2.manHH.haushalt.getContent());
		// Trimmed so that any padding the field adds to reach its width does not affect the
		// comparison.
		assertEquals("4711", key2.nummer.getContent().trim());
		assertEquals("Schreibtisch", data2.bez.toString().trim());
		assertEquals(3, data2.menge.getContent().intValue());
		assertEquals(true, data2.withFoto.isTrue());
		assertEquals("<freeitems/>", data2.freeItemsData.toString().trim());
	}
}
