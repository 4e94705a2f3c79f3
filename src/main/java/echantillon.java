/**
 * A named float array of samples with three float parameters, chained through next into a singly
 * linked list.
 */
class echantillon {
    public String name;
    public float  fe,
                  arms,
                  ff;
    public float[]    e;
    public echantillon next; /* For linking */
}
