/*
 * Parses the custom ProgramGuide sub type by turning the data into a bit string. A chunk flag is
 * read at bit 48. When the flag is set, a 3-bit update id, a 6-bit chunk number and a 6-bit chunk
 * count follow. The rest of the bits, except the last one, are kept as the payload string, which
 * callers can reassemble across chunks.
 */
package com.allenix.allenix.components.messages;

import com.allenix.allenix.helpers.Utils;

public class ProgramGuideMessage extends BaseMessage {

    private boolean mChunked;
    private int mUpdateId;
    private int mChunkNumber;
    private int mChunkCount;
    private String mBinaryDataString;

    /**
     * These widths fix the position of every later bit, so changing one shifts the start of the
     * payload.
     */
    private static final int UPDATE_ID_BIT_LENGTH = 3;
    private static final int CHUNK_NUM_BIT_LENGTH = 6;
    private static final int CHUNK_COUNT_BIT_LENGTH = 6;

    public boolean isChunked() { return mChunked; }

    public int getUpdateId() {
        return mUpdateId;
    }

    public int getChunkNumber() {
        return mChunkNumber;
    }

    public int getChunkCount() {
        return mChunkCount;
    }

    public String getBinaryDataString() { return mBinaryDataString; }

    public ProgramGuideMessage(String messageDataString, int rssi) {
        super(messageDataString, rssi);

        if (!validateMessage(messageDataString)) {
            return;
        }

        // The binary string is indexed by bit position, not by character of the original data.
        String binaryString = Utils.hexToBinary(messageDataString);

        // Chunking flag bit
        mChunked = binaryString.substring(48, 49).equals("1");

        // The cursor starts right after the chunk flag and moves forward by each field width that
        // is read.
        int binaryPosition = 49;

        // When the flag is off, the cursor stays at 49 and the update, chunk number and chunk
        // count fields stay 0.
        if (mChunked) {
            // Extract chunking data around update id
            mUpdateId = Utils.getIntFromBinaryDataString(binaryString, binaryPosition, UPDATE_ID_BIT_LENGTH);
            binaryPosition += UPDATE_ID_BIT_LENGTH;
            mChunkNumber = Utils.getIntFromBinaryDataString(binaryString, binaryPosition, CHUNK_NUM_BIT_LENGTH);
            binaryPosition += CHUNK_NUM_BIT_LENGTH;
            mChunkCount = Utils.getIntFromBinaryDataString(binaryString, binaryPosition, CHUNK_COUNT_BIT_LENGTH);
            binaryPosition += CHUNK_COUNT_BIT_LENGTH;
        }

        // With chunking the payload starts at 64 (49 + 3 + 6 + 6); the last bit of the string is
        // always dropped.
        mBinaryDataString = binaryString.substring(binaryPosition, binaryString.length() - 1);
    }
}
