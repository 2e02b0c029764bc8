/**
 * Lists the menu, each level stage, and the win and lose outcomes.
 */
enum GameState {
	MENU, GRASSLANDS, GRASSLANDS1, HILLS, HILLS1, HILLS2, HILLS3, CAVES, CAVES1, CAVES2, CAVES3, FOREST, FOREST1, WIN, LOSE
}
