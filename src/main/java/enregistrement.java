/**
 * Note range record: note1 and note2 bound the notes it covers.
 */
class enregistrement {
    public short note1,
          note2; /* Plage de notes */
    public float rel_amp,
          decr_time,
          sust_decr_time,
          vbr_freq,
          vbr_amp,
          left, right; /* Gauche et droite */
    public echantillon wt; /* Table d'échantillons à utiliser */
}
