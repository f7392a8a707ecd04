// One particle of a ParticleEffect: place, speed, fall per update, updates left and size.
public class Particle {
    /**
     * Plain data with no methods; other code sets these fields directly.
     */
    int x;
    int y;
    int vx;
    int vy;
    int gravity;
    int life;
    int size;
}
