/*
 * Holds one parsed SCTE-35 splice_insert command and reads it from a section buffer. parse reads
 * the fields strictly in wire order. It turns splice times into PTS values through
 * SpliceTimeParser, relative to lastSyncPts. Each PTS is then mapped to a playback position
 * through ptsAdjuster, and both the raw and the mapped values are kept. All fields are final, and
 * the component list is exposed only as an unmodifiable view.
 */
package unnamed;

import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.TimestampAdjuster;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SpliceInsertCommand {

    public final long spliceEventId;
    public final boolean spliceEventCancelIndicator;
    public final boolean outOfNetworkIndicator;
    public final boolean isProgramSplice;
    /**
     * parse fills this with the splice-immediate flag from the header byte.
     */
    public final boolean spliceImmediateFlag;
    public final long programSplicePts;
    public final long programSplicePlaybackPositionUs;
    public final List<ComponentSplice> componentSplices;
    public final boolean autoReturn;
    public final long breakDurationUs;
    public final int uniqueProgramId;
    public final int availNum;
    public final int availsExpected;

    public SpliceInsertCommand(
            long spliceEventId,
            boolean spliceEventCancelIndicator,
            boolean outOfNetworkIndicator,
            boolean isProgramSplice,
            boolean spliceImmediateFlag,
            long programSplicePts,
            long programSplicePlaybackPositionUs,
            List<ComponentSplice> componentSplices,
            boolean autoReturn,
            long breakDurationUs,
            int uniqueProgramId,
            int availNum,
            int availsExpected) {
        this.spliceEventId = spliceEventId;
        this.spliceEventCancelIndicator = spliceEventCancelIndicator;
        this.outOfNetworkIndicator = outOfNetworkIndicator;
        this.isProgramSplice = isProgramSplice;
        this.spliceImmediateFlag = spliceImmediateFlag;
        this.programSplicePts = programSplicePts;
        this.programSplicePlaybackPositionUs = programSplicePlaybackPositionUs;
        // Wrapped in an unmodifiable view, so callers cannot add or remove components through this
        // field.
        this.componentSplices = Collections.unmodifiableList(componentSplices);
        this.autoReturn = autoReturn;
        this.breakDurationUs = breakDurationUs;
        this.uniqueProgramId = uniqueProgramId;
        this.availNum = availNum;
        this.availsExpected = availsExpected;
    }

    // -9223372036854775807L marks an unset time.
    public static SpliceInsertCommand parse(
            ParsableByteArray sectionData, long lastSyncPts, TimestampAdjuster ptsAdjuster) {
        // Every read advances the buffer, so skipping or reordering one read shifts every field
        // after it.
        long spliceEventId = sectionData.readUnsignedInt();
        // Only the top bit of this byte is used; when it is set nothing more is read and every
        // other field keeps its default.
        boolean spliceEventCancelIndicator = (sectionData.readUnsignedByte() & 0x80) != 0;
        boolean outOfNetworkIndicator = false;
        boolean isProgramSplice = false;
        boolean spliceImmediate = false;
        long programSplicePts = -9223372036854775807L;
        List<ComponentSplice> componentSplices = Collections.emptyList();
        boolean autoReturn = false;
        long duration = -9223372036854775807L;
        int uniqueProgramId = 0;
        int availNum = 0;
        int availsExpected = 0;
        if (!spliceEventCancelIndicator) {
            int headerByte = sectionData.readUnsignedByte();
            outOfNetworkIndicator = (headerByte & 0x80) != 0;
            isProgramSplice = (headerByte & 0x40) != 0;
            boolean durationFlag = (headerByte & 0x20) != 0;
            spliceImmediate = (headerByte & 0x10) != 0;
            // A program-wide time is read only for a program splice that is not immediate;
            // otherwise programSplicePts stays at the unset marker.
            boolean hasSpliceTime =
                    isProgramSplice && !spliceImmediate;
            if (hasSpliceTime) {
                programSplicePts = SpliceTimeParser.parseSpliceTime(sectionData, lastSyncPts);
            }
            // Component mode reads a count byte, then for each component a tag byte and, unless
            // the splice is immediate, its own splice time.
            if (!isProgramSplice) {
                int componentCount = sectionData.readUnsignedByte();
                componentSplices = new ArrayList<>(componentCount);
                for (int i = 0; i < componentCount; i++) {
                    int componentTag = sectionData.readUnsignedByte();
                    long componentPts = -9223372036854775807L;
                    if (!spliceImmediate) {
                        componentPts = SpliceTimeParser.parseSpliceTime(sectionData, lastSyncPts);
                    }
                    componentSplices.add(
                            new ComponentSplice(
                                    componentTag, componentPts, ptsAdjuster.adjustTsTimestamp(componentPts)));
                }
            }
            if (durationFlag) {
                long firstByte = sectionData.readUnsignedByte();
                autoReturn = (firstByte & 0x80) != 0;
                // Duration is a 33-bit count of 90 kHz ticks: the low bit of the first byte is bit
                // 32 and the next 32 bits follow, and multiplying by 1000 then dividing by 90
                // gives microseconds, so 90000 ticks become 1000000 us; the math runs in long, so
                // it cannot overflow.
                duration = ((((firstByte & 0x01) << 32) | sectionData.readUnsignedInt()) * 1000) / 90;
            }
            // These three trailing fields are read whether or not a duration was present.
            uniqueProgramId = sectionData.readUnsignedShort();
            availNum = sectionData.readUnsignedByte();
            availsExpected = sectionData.readUnsignedByte();
        }
        return new SpliceInsertCommand(
                spliceEventId,
                spliceEventCancelIndicator,
                outOfNetworkIndicator,
                isProgramSplice,
                spliceImmediate,
                programSplicePts,
                ptsAdjuster.adjustTsTimestamp(programSplicePts),
                componentSplices,
                autoReturn,
                duration,
                uniqueProgramId,
                availNum,
                availsExpected);
    }

    @Override
    public String toString() {
        // Only the program splice times appear in the string form.
        return "SCTE-35 SpliceInsertCommand { "
                + "programSplicePts="
                + this.programSplicePts
                + ", "
                + "programSplicePlaybackPositionUs= "
                + this.programSplicePlaybackPositionUs
                + " }";
    }

    /**
     * One elementary-stream splice: its tag, its raw splice PTS and its adjusted playback
     * position.
     */
    public static final class ComponentSplice {

        public final int componentTag;
        public final long pts;
        public final long playbackPositionUs;

        public ComponentSplice(int componentTag, long pts, long playbackPositionUs) {
            this.componentTag = componentTag;
            this.pts = pts;
            this.playbackPositionUs = playbackPositionUs;
        }

    }

    /** Reads a splice_time(): a 33-bit PTS shifted by the adjustment when the time-specified flag is set. */
    private static final class SpliceTimeParser {
        static long parseSpliceTime(ParsableByteArray sectionData, long ptsAdjustment) {
            long firstByte = sectionData.readUnsignedByte();
            if ((firstByte & 0x80) == 0) return C.TIME_UNSET;
            return ((((firstByte & 0x01) << 32) | sectionData.readUnsignedInt()) + ptsAdjustment) & 0x1FFFFFFFFL;
        }
    }
}
