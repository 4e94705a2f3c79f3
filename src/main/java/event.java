/**
 * Numeric codes 0 to 13 name the kinds of event. Each event node holds a type, a channel, a date
 * and two int data values. Nodes are chained through suivant into a singly linked list.
 */
class event {
    public final static int  ev_error = 0,
                      ev_end = 1,
                      ev_tempo = 2,
                      ev_pitchbend = 3,
                      ev_aftertouch = 4,
                      ev_instrument = 5,
                      ev_allnotesoff = 6,
                      ev_pedal = 7,
                      ev_controllersoff = 8,
                      ev_volume = 9,
                      ev_noteoff = 10,
                      ev_noteon = 11,
                      ev_noteaftertouch = 12,
                      ev_void = 13;

    public int type,
               channel, data2,
               date,
               data;
    public event suivant; // Next event in the list
}
