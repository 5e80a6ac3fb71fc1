// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// The pause menu: a button back to the game and a feedback button.
public class class_433 extends class_437 {
    public class_433() {
        super(class_2561.method_43470("Game Menu"));
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("Back to Game"), b -> method_25419())
            .method_46434(field_22789 / 2 - 102, field_22790 / 4 + 8, 204, 20).method_46431());
        // Pressing it does nothing; Minecraft's opens a link prompt.
        method_37063(class_4185.method_46430(class_2561.method_43470("Give Feedback"), b -> { })
            .method_46434(field_22789 / 2 - 102, field_22790 / 4 + 32, 98, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(field_22793, field_22785, field_22789 / 2, 40, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
