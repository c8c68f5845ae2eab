// Stand-in for RCT's TrainerPlayerData: a player's current series and defeated trainers, kept in saved data.
package com.gitlab.srcmc.rctmod.api.data.save;

import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.service.SeriesManager;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

public class TrainerPlayerData {
    private final SavedData owner;
    private String currentSeries;
    private final Set<String> defeated = new LinkedHashSet<>();

    public TrainerPlayerData(SavedData owner, CompoundTag tag) {
        this.owner = owner;
        currentSeries = tag.contains("series") ? tag.getString("series") : "freeroam";
        tag.getList("defeated", Tag.TAG_STRING).forEach(t -> defeated.add(t.getAsString()));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("series", currentSeries);
        ListTag list = new ListTag();
        defeated.forEach(id -> list.add(StringTag.valueOf(id)));
        tag.put("defeated", list);
        return tag;
    }

    public String getCurrentSeries() { return currentSeries; }

    // Switching series starts it over.
    public void setCurrentSeries(String seriesId) {
        currentSeries = seriesId;
        defeated.clear();
        owner.setDirty();
    }

    public Set<String> getDefeatedTrainerIds() { return Collections.unmodifiableSet(defeated); }

    public void addProgressDefeat(String trainerId) {
        defeated.add(trainerId);
        owner.setDirty();
    }

    private SeriesManager.SeriesGraph graph() { return RCTMod.getInstance().getSeriesManager().getGraph(currentSeries); }

    public int getLevelCap() {
        SeriesManager.SeriesGraph g = graph();
        if (g == null) return 100;
        return g.trainers().stream().filter(n -> defeated.contains(n.id())).mapToInt(SeriesManager.TrainerNode::levelCap).reduce(g.initialLevelCap(), Math::max);
    }

    public boolean isInEmptySeries() {
        SeriesManager.SeriesGraph g = graph();
        return g == null || g.trainers().isEmpty();
    }

    public boolean isSeriesCompleted() {
        return !isInEmptySeries() && graph().trainers().stream().allMatch(n -> defeated.contains(n.id()));
    }
}
