/*
 * Boots the example host in a temporary game directory, then reflects over BloomMod's public
 * static fields to check that each particle type and sound event is registered under the shine
 * identifier held in its companion field. The exact counts make the check fail whenever such a
 * field is added or removed without the numbers being updated.
 */
package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.quavolin.example.ExampleHost;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BloomModTest {
	@TempDir
	static Path gameDir;

	@Test
	void registersEveryDeclaredParticleTypeAndSoundUnderItsShineId() throws Exception {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost.boot(System.out);
		int particles = 0;
		int sounds = 0;
		// getFields returns public fields only; instance fields are skipped because
		// field.get(null) works only on static ones.
		for (Field field : BloomMod.class.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			Object value = field.get(null);
			if (value instanceof ParticleType<?> type) {
				// For a field named X the companion is X_ID; getField throws NoSuchFieldException
				// if it is missing, which fails the test.
				Identifier id = (Identifier) BloomMod.class.getField(field.getName() + "_ID").get(null);
				assertEquals("shine", id.getNamespace());
				assertSame(type, BuiltInRegistries.PARTICLE_TYPE.getValue(id), field.getName());
				particles++;
			} else if (value instanceof SoundEvent sound) {
				Identifier id = (Identifier) BloomMod.class.getField(field.getName() + "_ID").get(null);
				assertEquals("shine", id.getNamespace());
				assertSame(sound, BuiltInRegistries.SOUND_EVENT.getValue(id), field.getName());
				assertEquals(id, sound.location());
				sounds++;
			}
		}
		assertEquals(85, particles);
		assertEquals(43, sounds);
	}
}
