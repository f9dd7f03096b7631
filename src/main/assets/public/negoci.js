// Negoci d'aquesta app: caixa de vendes (impressora de tiquets, visor, bàscula i cobros amb targeta).
window.GESTIO_NEGOCI = { mode: 'vendes' };
