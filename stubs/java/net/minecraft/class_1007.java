// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// Player renderer: the name label above a player goes through the text renderer.
public class class_1007 {
    public void renderName(class_742 player, class_4587 matrices, class_4597 vertexConsumers, int light) {
        method_4213(player, player.method_5477(), matrices, vertexConsumers, light);
    }

    protected void method_4213(class_742 player, class_2561 text, class_4587 matrices, class_4597 vertexConsumers,
                               int light) {
        class_327 tr = class_310.method_1551().field_1772;
        String s = text.getString();
        tr.method_27521(s, -tr.method_1727(s) / 2f, 0, 0xFFFFFF, false, matrices.method_23760().method_23761(),
            vertexConsumers, class_327.class_6415.field_33994, 0, light);
    }
}
