/*
 * Tests that DePacketizer joins H.264 FU-A fragments into one NAL unit, placed in its
 * finishedFrames list only when the end fragment arrives.
 */
package com.landato.trinus.video.rtp;

import static com.landato.trinus.TestSupport.field;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

/**
 * H.264 fragmentation units joined back into one NAL unit.
 */
public class DePacketizerTest {

	@Test
	public void startMiddleAndEndFragmentsMakeOneFrame() {
		DePacketizer rtp = new DePacketizer();
		// 0x7C is an FU-A indicator with NRI 3. The FU header 0x05 has neither start nor end bit,
		// so this fragment comes before any start and its byte 9 never appears in the frame.
		rtp.processPacket(new byte[] {0x7C, 0x05, 9});
		// 0x85 sets the start bit with NAL type 5.
		rtp.processPacket(new byte[] {0x7C, (byte) 0x85, 1, 2});
		rtp.processPacket(new byte[] {0x7C, 0x05, 3});
		// Keeps the list itself, so the frame added later is seen through this reference.
		LinkedList<byte[]> frames = field(rtp, "finishedFrames");
		assertTrue(frames.isEmpty());
		// 0x45 sets the end bit, which completes the frame.
		rtp.processPacket(new byte[] {0x7C, 0x45, 4});
		assertEquals(1, frames.size());
		// 0x65 is the NRI bits of 0x7C (0x60) joined with type 5. It is followed by payloads 1, 2,
		// 3 and 4, and then a sixth byte of 0, which copyOf also supplies if the frame is shorter.
		assertArrayEquals("the rebuilt header, then the payloads from the start on",
				new byte[] {0x65, 1, 2, 3, 4, 0}, Arrays.copyOf(frames.get(0), 6));
	}
}
