/*
 * Holds the decoder setup read from an AVC configuration record. parse reads the ParsableByteArray
 * in a fixed order: a length-field size, then the sequence parameter sets, then the picture
 * parameter sets, each collected by readNalUnit into initializationData. Dimensions, cropping,
 * chroma format, bit depth, pixel ratio and the codecs string come from the first sequence
 * parameter set, or from fixed defaults when there is none.
 */
package unnamed;

import androidx.media3.common.ParserException;
import androidx.media3.common.util.CodecSpecificDataUtil;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.container.NalUnitUtil;
import java.util.ArrayList;
import java.util.List;

public final class AvcDecoderConfig {
  /**
   * Sequence parameter sets first, then picture parameter sets, each stored as a separate byte
   * array in read order.
   */
  public final List initializationData;
  /**
   * Always 1, 2 or 4, because parse rejects 3.
   */
  public final int nalUnitLengthFieldLength;
  public final int width;
  public final int height;
  public final int cropLeft;
  public final int cropRight;
  public final int cropTop;
  public final int cropBottom;
  public final float pixelWidthHeightRatio;
  public final int chromaFormat;
  public final int bitDepth;
  public final String codecs;

  public AvcDecoderConfig(List initializationData, int nalUnitLengthFieldLength, int width, int height, int cropLeft, int cropRight, int cropTop, int cropBottom, int chromaFormat, int bitDepth, float pixelWidthHeightRatio, String codecs) {
    this.initializationData = initializationData;
    this.nalUnitLengthFieldLength = nalUnitLengthFieldLength;
    this.width = width;
    this.height = height;
    this.cropLeft = cropLeft;
    this.cropTop = cropTop;
    this.cropRight = cropRight;
    this.cropBottom = cropBottom;
    this.chromaFormat = chromaFormat;
    this.bitDepth = bitDepth;
    this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    this.codecs = codecs;
  }

  public static byte[] readNalUnit(ParsableByteArray data) {
    // The offset is read before skipBytes is called with the length, so buildNalUnit receives the position as it
    // stood at the start of this unit.
    int length = data.readUnsignedShort();
    int offset = data.getPosition();
    data.skipBytes(length);
    return CodecSpecificDataUtil.buildNalUnit(data.getData(), offset, length);
  }

  public static AvcDecoderConfig parse(ParsableByteArray data) throws ParserException {
    byte nalUnitLengthFieldLength;
    int numSequenceParameterSets;
    int numPictureParameterSets;
    List initializationData;
    String codecs;
    int width;
    int height;
    int cropLeft;
    int cropRight;
    int cropTop;
    int cropBottom;
    float pixelWidthHeightRatio;
    int chromaFormat;
    int bitDepth;
    try {
      data.skipBytes(4);
      // Takes the low two bits plus one: a byte of 0xFF gives 4 and 0xFD gives 2. A result of 3
      // throws IllegalStateException, which lies outside the catch below and so is not wrapped in
      // ParserException.
      nalUnitLengthFieldLength = (byte)((data.readUnsignedByte() & 3) + 1);
      if (nalUnitLengthFieldLength == 3) {
        throw new IllegalStateException();
      }

      initializationData = new ArrayList();
      // Only the low five bits count, so 0xE1 means one sequence parameter set, and at most 31 are
      // read.
      numSequenceParameterSets = data.readUnsignedByte() & 31;
      int i;

      for(i = 0; i < numSequenceParameterSets; ++i) {
        initializationData.add(readNalUnit(data));
      }

      // Here the whole value is the count, with no mask applied.
      numPictureParameterSets = data.readUnsignedByte();

      for(i = 0; i < numPictureParameterSets; ++i) {
        initializationData.add(readNalUnit(data));
      }

      // Only the first entry is parsed for video properties; any later sets are kept only as
      // initialization data.
      if (numSequenceParameterSets > 0) {
        byte[] sps = (byte[])initializationData.get(0);
        // Parsing starts NAL_START_CODE.length bytes into the array.
        NalUnitUtil.SpsData spsData = NalUnitUtil.parseSpsNalUnit((byte[])initializationData.get(0), NalUnitUtil.NAL_START_CODE.length, sps.length);
        width = spsData.width;
        height = spsData.height;
        cropLeft = spsData.bitDepthLumaMinus8;
        cropRight = spsData.bitDepthChromaMinus8;
        cropTop = spsData.colorSpace;
        cropBottom = spsData.colorRange;
        chromaFormat = spsData.colorTransfer;
        bitDepth = spsData.maxNumReorderFrames;
        pixelWidthHeightRatio = spsData.pixelWidthHeightRatio;
        codecs = CodecSpecificDataUtil.buildAvcCodecString(spsData.profileIdc, spsData.constraintsFlagsAndReservedZero2Bits, spsData.levelIdc);
        cropLeft = cropLeft + 8;
        cropRight = cropRight + 8;
      } else {
        // Without a sequence parameter set, unknown values are -1, with a bit depth of 16, a 1.0
        // ratio and no codecs string.
        width = -1;
        height = -1;
        cropLeft = -1;
        cropRight = -1;
        cropTop = -1;
        cropBottom = -1;
        chromaFormat = -1;
        bitDepth = 16;
        pixelWidthHeightRatio = 1.0F;
        codecs = null;
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      throw ParserException.createForMalformedContainer("Error parsing AVC config", e);
    }

    return new AvcDecoderConfig(initializationData, (int)nalUnitLengthFieldLength, width, height, cropLeft, cropRight, cropTop, cropBottom, chromaFormat, bitDepth, pixelWidthHeightRatio, codecs);
  }
}
