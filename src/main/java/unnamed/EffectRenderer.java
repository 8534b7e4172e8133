package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/** Plays an action's effect sprites frame by frame over its targets and its actor. */
public final class EffectRenderer {
    // For each tick of the effect: [0] the frame of the effect sprite, [1] that of the actor's own sprite
    public static int[][] frameCache;
    private static EffectRenderer instance;

    public static EffectRenderer getInstance() {
        if (instance == null) {
            instance = new EffectRenderer();
        }

        return instance;
    }

    // Lays the frames of the effect that BattleScene has just read out over its duration; looped, or played once
    public void load(int effectId, boolean loop) {
        BattleScene scene = BattleScene.instance;
        int duration = scene.effectParams[0];
        frameCache = new int[2][];
        frameCache[0] = frames(scene.effectSprite, duration, loop);
        frameCache[1] = frames(scene.secondEffectSprite, duration, loop);
    }

    private static int[] frames(Sprite sprite, int duration, boolean loop) {
        int count = sprite == null ? 1 : sprite.getRawFrameCount();
        int[] frames = new int[Math.max(duration, 1)];
        for (int tick = 0; tick < frames.length; ++tick) {
            frames[tick] = loop ? tick % count : tick * count / frames.length;
        }

        return frames;
    }

    // A party member acts: its own sprite over it, the effect over the targets, the hit enemies flashing
    public void draw(Graphics g, int duration, int actorIndex, int targetIndex, BattleUnit[] allies, BattleUnit[] enemies,
                     Sprite actorEffect, Sprite effect, int[][] flashPixels, boolean[] targetHit) {
        int tick = frameCache[0].length - duration;
        BattleUnit actor = allies[actorIndex];
        if (actorEffect != null) {
            actorEffect.setFrame(frameCache[1][tick]);
            center(actorEffect, actor.sprite);
            actorEffect.paint(g);
        }

        this.drawOnTargets(g, tick, actor, targetIndex, allies, enemies, effect);
        int kind = BattleScene.instance.actionKind;
        if (tick % 2 == 1 && (kind == 5 || kind == 6)) {
            for (int i = 0; i < enemies.length; ++i) {
                boolean isTarget = kind == 6 ? targetHit[i] : i == targetIndex && targetHit[0];
                if (isTarget && flashPixels[i] != null && enemies[i].sprite.isVisible()) {
                    Sprite sprite = enemies[i].sprite;
                    g.drawRGB(flashPixels[i], 0, sprite.getWidth(), sprite.getX(), sprite.getY(), sprite.getWidth(), sprite.getHeight(), true);
                }
            }
        }
    }

    // An enemy acts: the effect over the targets, the hit party members in their hurt frames
    public void draw(Graphics g, int duration, int actorIndex, int targetIndex, BattleUnit[] allies, BattleUnit[] enemies,
                     Sprite[] hurtSprites, Sprite effect, int[][] flashPixels, boolean[] targetHit) {
        int tick = frameCache[0].length - duration;
        int kind = BattleScene.instance.actionKind;
        for (int i = 0; i < allies.length; ++i) {
            Sprite hurt = hurtSprites[kind == 2 ? i : 0];
            boolean isTarget = kind == 2 ? targetHit[i] : (kind == 1 || kind == 7) && i == targetIndex && targetHit[0];
            if (isTarget && hurt != null) {
                hurt.setFrame(tick % hurt.getRawFrameCount());
                hurt.setPosition(allies[i].sprite.getX(), allies[i].sprite.getY());
                hurt.paint(g);
            }
        }

        this.drawOnTargets(g, tick, enemies[actorIndex], targetIndex, allies, enemies, effect);
    }

    // At the actor's effect position in mode 1, else over each target
    private void drawOnTargets(Graphics g, int tick, BattleUnit actor, int targetIndex, BattleUnit[] allies, BattleUnit[] enemies, Sprite effect) {
        if (effect == null) {
            return;
        }

        effect.setFrame(frameCache[0][tick]);
        if (actor.effectMode == 1) {
            effect.setPosition(actor.effectX, actor.effectY);
            effect.paint(g);
            return;
        }

        int kind = BattleScene.instance.actionKind;
        BattleUnit[] side = kind >= 5 && kind <= 6 ? enemies : allies;
        boolean all = kind == 2 || kind == 4 || kind == 6;
        for (int i = 0; i < side.length; ++i) {
            if ((all || i == targetIndex) && side[i].sprite.isVisible()) {
                center(effect, side[i].sprite);
                effect.paint(g);
            }
        }
    }

    private static void center(Sprite sprite, Sprite over) {
        sprite.setPosition(over.getX() + (over.getWidth() - sprite.getWidth()) / 2, over.getY() + (over.getHeight() - sprite.getHeight()) / 2);
    }
}
