/**
 * Pairs an echantillon table with decr_time, sust_decr_time, left and right floats.
 */
class percussion {
    public echantillon wt;
    public float decr_time,
                 sust_decr_time,
                 left,
                 right;
}
