/**
 * Stand-in for the house round (stacking the house), which is not part of this game's files: it
 * draws the building's value in its type's range and its rotation with House.random, and hands
 * them to the city.
 */
final class HouseRound
{
	//slot ids 1-4 are building types 1-4, ids 5-8 the ready-made building of type id - 4
	static void play(int slot_id)
	{
		int rotation = House.random(4);
		// A ready-made building gets type id - 4 at its fixed price, so id 6 is type 2 at 100.
		if (slot_id > 4)
			CityScreen.buildHouse(slot_id - 4, House.buildingPrices[slot_id - 5], rotation);
		else
			CityScreen.buildHouse(slot_id, (slot_id - 1) * 100 + House.random(slot_id * 100), rotation);
	}
}
