/**
 * Standard MIDI File format types are 0, 1 or 2.
 */
class MIDIheader {
    public int SMFtype; /* SMF format type */
    public int tracks,  /* Complete tracks */
               ticks4; /* Ticks per 1/4 note */
}
