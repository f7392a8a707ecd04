// For the fight, quick-item and defeat tests: the walk from the town to the field and one step
// of a fight.
public class FieldDriver extends GameDriver {
    /**
     * Two seconds down and then two seconds right from the town start. The wait needs the field
     * map loaded and its script finished.
     */
    static void toField(Game game) throws Exception {
        hold(DOWN, 2000);
        hold(RIGHT, 2000);
        waitFor(() -> "/2.s".equals(game.currentLabel) && Game.gameState == 11 && Game.scriptState == 5,
                "the field");
    }

    // Lines up with the target's row, then faces it and casts (fire) or walks on.
    static void step(Game game, Unit target, boolean fire) throws Exception {
        Unit p = game.player;
        int dx = target.worldX - p.worldX, dy = target.worldY - p.worldY;
        // Rows within 10 units count as lined up. For example, dy 30 holds DOWN for 150 ms, while
        // dy 8 turns sideways instead.
        if (Math.abs(dy) > 10) {
            hold(dy > 0 ? DOWN : UP, 150);
        } else {
            hold(dx > 0 ? RIGHT : LEFT, fire ? 50 : 150);
            if (fire)
                press(FIRE);
        }
    }

    static Unit nearestMonster(Game game) {
        Unit p = game.player, near = null;
        // Index 0 is skipped, since the tests treat only the sprites after the first as monsters.
        // Distance is |dx| + |dy|, a tie keeps the earlier sprite, and with no monsters the result
        // is null.
        for (int i = 1; i < game.sprites.size(); i++) {
            Unit u = (Unit) game.sprites.elementAt(i);
            if (near == null || Math.abs(u.worldX - p.worldX) + Math.abs(u.worldY - p.worldY)
                    < Math.abs(near.worldX - p.worldX) + Math.abs(near.worldY - p.worldY))
                near = u;
        }
        return near;
    }
}
