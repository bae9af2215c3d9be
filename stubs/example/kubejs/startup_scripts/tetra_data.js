// Startup data: in Tetra's data from the first data pack reload on.
hp_TetraDataEvents.register(event => {
    event.setDebugOutput(true)

    // A new material.
    event.entry('materials', 'metal/mithril').merge({
        key: 'mithril',
        category: 'metal',
        primary: 9,
        secondary: 7,
        tertiary: 6,
        durability: 900,
        tints: { glyph: 'a8e0ff', texture: 'c0f0ff' },
        textures: ['metal'],
        material: { items: ['minecraft:diamond'] }
    })

    // Iron, as the data pack has it, with more durability.
    event.entry('materials', 'metal/iron').setMergeExisting(true).merge({ durability: 300 })

    // A material made from iron's file.
    event.entry('materials', 'metal/steel').setCopyFromKey('metal/iron').merge({ key: 'steel', primary: 7 })

    event.addTranslation('en_us', 'tetra.material.mithril', 'Mithril')
    event.addTranslation('en_us', 'tetra.material.steel', 'Steel')
})
