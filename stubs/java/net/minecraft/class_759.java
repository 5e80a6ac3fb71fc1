// Stand-in for a Minecraft class (intermediary name), with only the members this mod calls.
package net.minecraft;

// First-person held item renderer; draws nothing, keeps the last item it was asked to draw (for the host).
public class class_759 {
    public class_1799 drawnItem;

    public void method_3228(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress,
                            class_1799 item, float equipProgress, class_4587 matrices, class_4597 vertexConsumers,
                            int light) {
        drawnItem = item;
    }
}
