/*
 * Rebuilds NAL units from fragmented RTP payloads: a start-flagged packet resets the fragment
 * list, later packets append their payloads, and an end-flagged packet joins them all into
 * finishedFrames.
 */
package com.landato.trinus.video.rtp;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class DePacketizer {

	LinkedList<byte[]> finishedFrames;
	LinkedList<byte[]> bytes;

	public DePacketizer() {
		finishedFrames = new LinkedList<byte[]>();
		bytes = new LinkedList<byte[]>();
	}

	public void processPacket(byte[] rtpData) {
		if (rtpData == null || rtpData.length < 2) {
			return;
		}
		
		// FU indicator in byte 0, FU header (start/end bits and NAL type) in byte 1
		int FUtype = rtpData[0]&0x1F;
		int FUS = rtpData[1]&0x80;
		int FUEnd = rtpData[1]&0x40;
		int nan =rtpData[0]&0xE0;
		// Rebuilt NAL header takes the indicator's top three bits plus the header's type, e.g.
		// 0x7C and 0x85 give 0x60+0x05=0x65.
		nan += (rtpData[1]& 0x1F);
		
		byte[] b;
		
		if ((FUS)!=0) {
			bytes.clear();
			b=new byte[rtpData.length-1];
			b[0]=(byte)nan;
			System.arraycopy(rtpData, 2, b, 1, rtpData.length-2);
			bytes.addFirst(b);
		}else{
			b=new byte[rtpData.length-2];
			System.arraycopy(rtpData, 2, b, 0, rtpData.length-2);
			bytes.addLast(b);
			if(FUEnd!=0){
				int total = 0;
				for (byte[] aByte : bytes) {
					total += aByte.length;
				}
				// Each frame array is at least 100000 bytes; any unused tail stays zero.
				ByteBuffer bb= ByteBuffer.allocate(Math.max(100000, total));
				for (byte[] aByte : bytes) {
					bb.put(aByte);
				}
				finishedFrames.add(bb.array());
			}
		}
					
	}
	

}
