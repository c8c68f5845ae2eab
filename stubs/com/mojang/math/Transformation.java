// Stand-in for Mojang's Transformation: translation, left rotation, scale and right rotation (null means identity).
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
    public Transformation {
        translation = translation != null ? translation : new Vector3f();
        leftRotation = leftRotation != null ? leftRotation : new Quaternionf();
        scale = scale != null ? scale : new Vector3f(1, 1, 1);
        rightRotation = rightRotation != null ? rightRotation : new Quaternionf();
    }
}
