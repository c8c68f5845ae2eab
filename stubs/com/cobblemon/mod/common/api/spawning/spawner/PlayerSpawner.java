// Stand-in for Cobblemon's PlayerSpawner: buckets, spawn details and influences around one player.
package com.cobblemon.mod.common.api.spawning.spawner;

import com.cobblemon.mod.common.api.spawning.SpawnCause;
import com.cobblemon.mod.common.api.spawning.SpawningZone;
import com.cobblemon.mod.common.api.spawning.detail.SpawnDetail;
import com.cobblemon.mod.common.api.spawning.influence.SpawningInfluence;
import com.cobblemon.mod.common.api.spawning.position.AreaSpawnablePosition;
import com.cobblemon.mod.common.api.spawning.position.calculators.SpawnablePositionCalculator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.core.BlockPos;

public class PlayerSpawner {
    public final Map<String, Float> buckets = new LinkedHashMap<>();
    public final List<SpawnDetail> details = new ArrayList<>();
    public final List<SpawningInfluence> influences = new ArrayList<>();
    private final Random random = new Random();

    public interface Generator { SpawningZone generate(PlayerSpawner spawner, SpawningZoneInput input); }

    public interface Resolver { List<AreaSpawnablePosition> resolve(PlayerSpawner spawner, List<SpawnablePositionCalculator> calculators, SpawningZone zone); }

    public Map<String, Float> getBuckets() { return buckets; }
    public Generator getGenerator() { return (spawner, input) -> new SpawningZone(input); }

    public Resolver getResolver() {
        return (spawner, calculators, zone) -> {
            SpawningZoneInput in = zone.input();
            List<AreaSpawnablePosition> out = new ArrayList<>();
            for (int x = 0; x < in.length(); x++) for (int y = 0; y < in.height(); y++) for (int z = 0; z < in.width(); z++) {
                BlockPos pos = new BlockPos(in.baseX() + x, in.baseY() + y, in.baseZ() + z);
                if (calculators.stream().anyMatch(c -> c.fits(in.level(), pos))) out.add(new AreaSpawnablePosition(in.cause(), in.level(), pos, new ArrayList<>()));
            }
            return out;
        };
    }

    public List<SpawningInfluence> copyInfluences() { return new ArrayList<>(influences); }

    public String chooseBucket(SpawnCause cause, List<SpawningInfluence> influences) {
        float roll = random.nextFloat() * (float) buckets.values().stream().mapToDouble(Float::doubleValue).sum();
        for (Map.Entry<String, Float> e : buckets.entrySet()) {
            if ((roll -= e.getValue()) < 0) return e.getKey();
        }
        return null;
    }

    public List<SpawnDetail> getMatchingSpawns(String bucket, AreaSpawnablePosition position) {
        return details.stream().filter(d -> d.bucket().equals(bucket)).toList();
    }
}
