// Server data: rerun at every reload and by /hp_tetra_data_kubejs apply.
hp_TetraDataEvents.queue(event => {
    // Merges into the startup mithril entry.
    event.entry('materials', 'metal/mithril').merge({ durability: 1000 })

    // A second blade variant for the data pack's sword blade.
    event.entry('modules', 'sword/blade').setMergeExisting(true).merge({
        variants: [
            { key: 'blade/iron', attributes: { 'generic.attack_damage': 5 }, effects: { sweeping: 1 } },
            { key: 'blade/mithril', attributes: { 'generic.attack_damage': 8 } }
        ]
    })

    // A base with levels: expanded into one object a level.
    event.entry('improvements', 'sword/keen').merge([
        { key: 'sword/keen', group: 'keen', effects: { armor_penetration: 1 } },
        { level: 1 },
        { level: 2, effects: { armor_penetration: 2 } }
    ])

    event.addTranslation('en_us', 'tetra.improvement.sword/keen.name', 'Keen')
})
