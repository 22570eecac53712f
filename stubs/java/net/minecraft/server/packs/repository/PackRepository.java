// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackRepository (not the game): the packs found by its
// sources and which of them are selected, lowest first.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PackRepository {
    private final List<RepositorySource> sources = new ArrayList<>();
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<Pack> selected = new ArrayList<>();

    public PackRepository(RepositorySource... sources) { this.sources.addAll(List.of(sources)); }

    public void addPackFinder(RepositorySource source) { sources.add(source); }

    /** Finds the packs again; packs not seen before are selected, vanished ones dropped. */
    public void reload() {
        List<String> ids = new ArrayList<>(selected.stream().map(Pack::getId).toList());
        List<String> known = List.copyOf(available.keySet());
        available.clear();
        for (RepositorySource source : sources) source.loadPacks(pack -> available.putIfAbsent(pack.getId(), pack));
        for (String id : available.keySet()) if (!known.contains(id) && !ids.contains(id)) ids.add(id);
        setSelected(ids);
    }

    /** Required packs are always selected; fixed-position packs stay on top. */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) { Pack pack = available.get(id); if (pack != null && !selected.contains(pack)) selected.add(pack); }
        for (Pack pack : available.values()) if (pack.isRequired() && !selected.contains(pack)) selected.add(pack);
        List<Pack> fixed = selected.stream().filter(Pack::isFixedPosition).toList();
        selected.removeAll(fixed);
        selected.addAll(fixed);
    }

    public Pack getPack(String id) { return available.get(id); }
    public Collection<Pack> getSelectedPacks() { return List.copyOf(selected); }
    /** Hidden packs are not a user's choice, so they are left out here. */
    public Collection<String> getSelectedIds() { return selected.stream().filter(p -> !p.isHidden()).map(Pack::getId).toList(); }
}
