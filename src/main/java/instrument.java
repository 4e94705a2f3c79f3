/**
 * Holds an echantillon pool, a float maximum and enregistrement records.
 */
class instrument {
    public echantillon samples_pool;
    public float a_max;
    public enregistrement[]    E;
}
