/**
 * Ties canal, demi_ton and volume to percussion, enregistrement and instrument references, plus
 * three doubles.
 */
class noteJouee {
    public percussion perc;
    public enregistrement inst_rec;
    public instrument inst;
    public int canal,
               demi_ton, volume;
    public double f, t,
      t2eon;
}
